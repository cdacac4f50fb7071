/*
 * Records the arguments for InputSequence.create together with a list of meta-node inclusions, so
 * the same setup can be replayed later. apply calls create first, then includeMetaNode for each
 * recorded pair in the order the pairs were added.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

public final class CreationInfo {
  private String m_lexical;
  private int m_axis;
  private int m_inputMode;
  private boolean m_isResetRequired;
  private int[] m_included=new int[4];
  private int m_count;

  public CreationInfo() {}

  public CreationInfo(String lexical,
               int axis,
               int inputMode,
               boolean isResetRequired) {
    this();
    create(lexical,axis,inputMode,isResetRequired);
  }

  public final void create(String lexical,
               int axis,
               int inputMode,
               boolean isResetRequired) {
    m_lexical=lexical;
    m_axis=axis;
    m_inputMode=inputMode;
    m_isResetRequired=isResetRequired;
  }

  /**
   * Pairs are stored flat, node type then member type, so m_count stays even. The array grows by
   * four slots when full; for example, a third pair grows it from 4 to 8.
   */
  public final void includeMetaNode(int nodeType,int memberType) {
    if (m_count==m_included.length) {
      int[] tmp=new int[m_count+4];
      System.arraycopy(m_included,0,tmp,0,m_count);
      m_included=tmp;
    }

    m_included[m_count]=nodeType;
    m_included[++m_count]=memberType;
    ++m_count;
  }

  public final void apply(InputSequence inputSequence)
      throws TLException {
    inputSequence.create(m_lexical,m_axis,m_inputMode,m_isResetRequired);
    
    for (int i=0;i<m_count;i+=2)
      inputSequence.includeMetaNode(m_included[i],m_included[i+1]);
  }
}
