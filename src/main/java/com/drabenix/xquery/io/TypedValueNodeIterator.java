/*
 * Presents one bound typed value as a sequence of a single node: nextNode writes it once as a text
 * node with a fixed identity and then reports no further nodes until resetSequence is called or a
 * new value is bound. Binding an empty value is ignored, so any earlier binding stays in place.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

public final class TypedValueNodeIterator 
   implements NodeIterator {
   
   /**
    * Every emitted node uses this index and identity, because the sequence never holds more than
    * one node.
    */
   public static final SimpleNodeId NODE_INDEX = new SimpleNodeId(1);
   public static final UniqueId     UNIQUE_ID  = new UniqueId(CharArrayReference.NULL_REFERENCE,NODE_INDEX);
   
   private TypedValue m_typedValue;
   private boolean    m_isComplete;
   
   public final boolean nextNode(OutputSequence output) throws TLException {
      // Returns false and writes nothing when no value is bound or when the single node has
      // already been emitted.
      boolean isNext = m_typedValue != null && !m_isComplete;
      if (isNext) {
         output.identifyNode(UNIQUE_ID);
         output.storeText(1,m_typedValue,0,true);
         m_isComplete = true;
      }
      return isNext;
   }
   
   public NodeId getPosition() {
      return NODE_INDEX;
   }
   
   public final void resetSequence() {
      m_isComplete = false;
   }
   
   public final boolean isEmpty() {
      return m_typedValue == null || m_isComplete;
   }
   
   public final void bind(TypedValue typedValue) {
      if (!typedValue.isEmpty()) {
         m_typedValue = typedValue;
         m_isComplete = false;         
      }
   }  
}
