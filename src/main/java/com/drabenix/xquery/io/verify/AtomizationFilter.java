package com.drabenix.xquery.io.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Joins adjacent complete text events at the same depth into a single
 * text node, inserting a space between each of them. Any other event
 * ends the joined text node.
 */
public class AtomizationFilter extends OutputSequenceFilter {

   /** the last depth that stored a text event */
   private int m_lastTextDepth;

   /** true if the last text event was complete */
   private boolean m_lastTextWasComplete;

   /** true while complete text events are being joined into one text node */
   private boolean m_isInterleaved;


   public static final ClassInfo CLASS = new ClassInfo(AtomizationFilter.class);

   public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS,
         "newInstance", AtomizationFilter.class);


   public void storeBinary(int uniqueId, CharArrayReference binary,
         byte[] data, int offset, int length, int depth, boolean complete)
         throws TLException {

      // Any non-text event first closes an open joined text node, so the text ends before this
      // event.
      endInterleave();
      super.storeBinary(uniqueId, binary, data, offset, length, depth, complete);
   }


   public void storeCData(int uniqueId, CharArrayReference cdata, int depth,
         boolean complete) throws TLException {

      endInterleave();
      super.storeCData(uniqueId, cdata, depth, complete);
   }


   public void storeComment(int uniqueId, CharArrayReference comment,
         int depth, boolean complete) throws TLException {

      endInterleave();
      super.storeComment(uniqueId, comment, depth, complete);
   }


   public void storeElement(int uniqueId, CharArrayReference prefix,
         QName name, int depth, ElementAnnotation elementAnnotation,
         boolean complete) throws TLException {

      endInterleave();
      super.storeElement(uniqueId, prefix, name, depth, elementAnnotation,
            complete);
   }


   public void storePI(int uniqueId,
         CharArrayReference target, CharArrayReference data,
         int depth, CharArrayReference extra, boolean complete)
         throws TLException {

      endInterleave();
      super.storePI(uniqueId, target, data, depth, extra, complete);
   }


   public void storeText(int uniqueId, CharArrayReference text,
         int depth, boolean complete) throws TLException {

      if (m_isInterleaved) {

         if (m_lastTextWasComplete) {
            
            // A complete text at a new depth closes the previous run first; the new text still
            // goes out below, and a new run is opened for it here if it is complete.
            if (m_lastTextDepth != depth) {
               endInterleave();
               m_isInterleaved = complete;
            } else {
               // A space goes between two complete texts at the same depth, marked incomplete so
               // the delegate keeps one node open.
               super.storeText(uniqueId, CharArrayReference.SPACE, depth, false);
            }
         }
         m_lastTextWasComplete = complete;
         m_lastTextDepth = depth;

      } else {
         // An incomplete first text opens no run, so later pieces of the same text are not
         // separated by spaces.
         if (complete) {
            m_isInterleaved = true;
            m_lastTextDepth = depth;
            m_lastTextWasComplete = true;
         }
      }
      // Text is always passed on as incomplete; the run is closed only by endInterleave, which
      // sends the complete marker.
      super.storeText(uniqueId, text, depth, false);
   }


   public void storeWhiteSpace(int uniqueId, CharArrayReference text,
         int depth, boolean complete)
         throws TLException {

      endInterleave();
      super.storeWhiteSpace(uniqueId, text, depth, complete);
   }


   public void storeTypedValue(TypedValue value) throws TLException {

      endInterleave();
      super.storeTypedValue(value);
   }


   public void setComplete() throws TLException {

      endInterleave();
      super.setComplete();
   }


   public OutputSequence setOutputSequence(OutputSequence os) {

      // A new target starts with no open run; nothing is flushed to the old target.
      m_isInterleaved = false;
      return super.setOutputSequence(os);
   }


   /**
    * Creates a new <tt>AtomizationFilter</tt>
    */

   public static AtomizationFilter newInstance() {

      return new AtomizationFilter();
   }


   /**
    * Emits the closing text event for a joined run, with a null reference and the depth of the
    * last text, so the delegate sees the node end there. Does nothing when no run is open, so
    * every other event may call it unconditionally.
    */
   private void endInterleave() throws TLException {

      if (m_isInterleaved) {

         m_isInterleaved = false;
         super.storeText(Integer.MAX_VALUE, CharArrayReference.NULL_REFERENCE,
               m_lastTextDepth, true);
      }
   }

}
