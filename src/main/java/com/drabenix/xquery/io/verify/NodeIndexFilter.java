/*
 * Renumbers the events passing through it, replacing each incoming unique id with a counter value
 * before forwarding. setOutputSequence(os, root) attaches the delegate and starts the counter at
 * root; getCounter then gives the next index to hand out. Every store method goes through
 * advanceCounter, which gives one index to all fragments of a node: an event following an
 * incomplete one reuses the previous index. unfilter calls end() on leading filters of this class
 * and returns the chain it was given.
 */
package com.drabenix.xquery.io.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Provides an internal counting mechanism for the nodes in an output
 * stream. Whenever a top level event of a node is received,
 * the counter is incremented. A node may extend across multiple events.
 *
 */

public final class NodeIndexFilter extends OutputSequenceFilter {

   /** The current value of the counter */
   private int m_counter;

   /** True if the last node event received by the filter was complete */
   private boolean m_lastWasComplete;


   public static final ClassInfo CLASS =
      new ClassInfo(NodeIndexFilter.class);

   public static final MethodInfo NEW_INSTANCE =
      new MethodInfo(CLASS, "newInstance", NodeIndexFilter.class);

   public static final MethodInfo UNFILTER =
      new MethodInfo(CLASS, "unfilter", OutputSequence.class,
            OutputSequence.class);

   /**
    * Describes the two-argument setOutputSequence below, which also takes the starting counter
    * value.
    */
   public static final MethodInfo SET_OUTPUT_SEQUENCE = new MethodInfo(
      CLASS, "setOutputSequence", 
      new Class[] { OutputSequence.class, int.class },
      OutputSequence.class);

   public static final MethodInfo GET_COUNTER =
      new MethodInfo(CLASS, "getCounter", int.class);


   /**
    * Creates a new node index filter.
    */

   protected NodeIndexFilter() {
      // does nothing
   }
         
   public void identifyNode(UniqueId nodeId) {
      // does nothing
   }


   public void storeNamespace(int uniqueId, CharArrayReference prefix,
         CharArrayReference uri, int depth, AttributeMarkup markup,
         boolean complete)
      throws TLException
   {
      super.storeNamespace(advanceCounter(complete),
            prefix, uri, depth, markup, complete);
   }

   public void storeAttribute(int uniqueId, CharArrayReference prefix,
         QName name, CharArrayReference value, int depth,
         TypeAnnotation attributeAnnotation, AttributeMarkup markup,
         boolean complete)
      throws TLException
   {
      super.storeAttribute(advanceCounter(complete),
            prefix, name, value, depth, attributeAnnotation, markup, complete);
   }

   public void storeBinary(int uniqueId, CharArrayReference contentType,
         byte[] data, int offset, int length, int depth, boolean complete)
      throws TLException
   {
      super.storeBinary(advanceCounter(complete),
            contentType, data, offset, length, depth, complete);
   }

   public void storeCData(int uniqueId, CharArrayReference cdata,
         int depth, boolean complete)
      throws TLException
   {
      super.storeCData(advanceCounter(complete), cdata, depth, complete);
   }

   public void storeComment(int uniqueId, CharArrayReference comment,
         int depth, boolean complete)
      throws TLException
   {
      super.storeComment(advanceCounter(complete), comment, depth, complete);
   }

   public void storeElement(int uniqueId, CharArrayReference prefix,
         QName name, int depth, ElementAnnotation annotation, boolean complete)
      throws TLException
   {
      // Element events always count as complete here, whatever their own flag, so the next event
      // always gets a new index.
      super.storeElement(advanceCounter(true),
            prefix, name, depth, annotation, complete);
   }

   public void storePI(int uniqueId, CharArrayReference target,
         CharArrayReference data, int depth, CharArrayReference extra,
         boolean complete)
      throws TLException
   {
      super.storePI(advanceCounter(complete),
            target, data, depth, extra, complete);
   }

   public void storeText(int uniqueId, CharArrayReference text, int depth,
         boolean complete)
      throws TLException
   {
      super.storeText(advanceCounter(complete),
            text, depth, complete);
   }

   public void storeWhiteSpace(int uniqueId, CharArrayReference text,
         int depth, boolean complete)
      throws TLException
   {
      super.storeWhiteSpace(advanceCounter(complete),
            text, depth, complete);
   }

   public void storeXMLDeclaration(int uniqueId, CharArrayReference version,
      CharArrayReference encoding, CharArrayReference standalone,
      CharArrayReference extra)
      throws TLException
   {
      // An XML declaration has no fragment flag, so it is always passed as complete.
      super.storeXMLDeclaration(
            advanceCounter(true), version, encoding, standalone, extra);
   }

   public void storeDocTypeDeclaration(int uniqueId,
         CharArrayReference doct, CharArrayReference system,
         CharArrayReference dtd, DocTypeMarkup markup, boolean closed)
      throws TLException
   {
      // The closed flag serves as completeness, so a doctype sent in parts keeps one index.
      super.storeDocTypeDeclaration(advanceCounter(closed),
            doct, system, dtd, markup, closed);
   }

   
   
   /**
    * Returns a new NodeIndexFilter.
    */

   public static NodeIndexFilter newInstance() {

      return new NodeIndexFilter();
   }


   public final OutputSequence setOutputSequence(OutputSequence os, int root) {

      // The first event after this call gets exactly root, because with the flag set
      // advanceCounter takes the increment path.
      m_counter       = root;
      m_lastWasComplete = true;
      return super.setOutputSequence(os);
   }


   /**
    * One past the last index handed out, or root if no event has been stored since
    * setOutputSequence.
    */
   public final int getCounter() { return m_counter; }


   /**
    * Calls end() on each node index filter found at the head of the
    * provided output sequence chain.
    *
    * @return The provided output sequence.
    */

   public static OutputSequence unfilter(OutputSequence target) throws TLException {

      OutputSequence os = target;
      // The walk ends only leading NodeIndexFilter instances and stops at the first delegate of
      // any other type.
      while (os instanceof NodeIndexFilter) {
         OutputSequenceFilter osf = (OutputSequenceFilter)os;
         osf.end();
         os = osf.getOutputSequence();
      }
      // Unlike OutputSequenceFilter.unfilter, this returns the original target rather than the
      // first delegate past the filters.
      return target;
   }

   /**
    * Trace from root 5: an incomplete text gets 5 and the counter moves to 6. Its complete
    * continuation gets counter - 1 = 5. A following comment gets 6 and the counter moves to 7.
    */
   private int advanceCounter(boolean fragmentComplete) {

      int aCounter;
      if (m_lastWasComplete) {
         aCounter = m_counter++;
      } else {
         aCounter = m_counter - 1;
      }

      // Whether this event finished its node decides if the next event starts a new index.
      m_lastWasComplete = fragmentComplete;
      return aCounter;
   }
}
