package com.drabenix.xquery.io.pushdown.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A particular type of DynamicInputSequence that can load either a document or a collection
 * without having knowledge of the targeted queriable. This enables DAC operation since documents
 * can be loaded without having an established link to a queriable.
 * 
 */

public class RootDynamicInputSequence
  extends DynamicInputSequence
{
  private QueryRuntime m_queryRuntime;
  private boolean m_isDocument;
  private final LoadOptions m_loadOptions;
  private boolean m_isRandomAccessSupported;
    
  public RootDynamicInputSequence ( final QueryRuntime queryRuntime,
    final DynamicQueriable dynamicQueriable, final boolean isDocument, final LoadOptions loadOptions )
  {
    super ( dynamicQueriable, null );
    assert queryRuntime != null : "RootDynamicInputSequence(): queryRuntime is null.";
    
    m_queryRuntime = queryRuntime;
    
    m_isDocument = isDocument;
    m_loadOptions = loadOptions;
  }
  
  /** {@inheritDoc} */
  @Override
  public void targetDocument ( final CharArrayReference uri )
  throws TLException
  {
    // Once a document is targeted, later bindings load a document instead of a collection.
    m_isDocument = true;
    
    // With random-access cursoring the current binding handles the retarget itself; otherwise the
    // whole queriable is retargeted and rebound.
    if ( m_isRandomAccessSupported )
      super.targetDocument ( uri );
    else
      m_dynamicQueriable.targetDocument ( m_queryRuntime, uri );
  }
  
  /**
   * Used by a queriable to bind this sequence to its real sequence.  This is invoked by the
   * central-point of the evaluation tree.
   * 
   * @param queriable from which the real input-sequence is to be loaded.
   * @throws TLException default exception
   */
  public void bind ( final Queriable queriable )
  throws TLException
  {
    m_dynamicQueriable.bind ( m_queryRuntime, queriable );
    // Checked after binding, so during the first bind this flag is still false.
    m_isRandomAccessSupported = 
      XQueryFeatureSupport.isFullySupported ( queriable, XQueryFeatures.RANDOM_ACCESS_CURSORING, null, null );
  }
  
  /**
   * {@inheritDoc}
   * 
   * <p>
   * This overridden method is invoked by the central-point to apply the creation of this root
   * sequence.  It loads the real document or collection from the given queriable.
   * </p>
   */
  @Override
  public void createBinding ( final Queriable queriable )
  throws TLException
  {
    // A root ignores any parent and loads straight from the queriable; the create command is then
    // applied to what was loaded.
    if ( m_isDocument )
      m_inputSequence = queriable.loadDocument ( m_queryRuntime, m_loadOptions );
    else
      m_inputSequence = queriable.loadCollection ( m_queryRuntime, m_loadOptions );

    m_createCommand.execute ( m_inputSequence );
  }
  
  public final boolean isBound ()
  {
    return m_dynamicQueriable.isBound ();
  }
}
