/*
 * Checks for a repeated attribute name among the attributes that follow one element event, then
 * forwards events to the delegate. Each attribute name's unique id marks a bit in a set. The set
 * is cleared on every element event and on retargeting, so the check only spans the current
 * element's attributes. Attributes at depth 0 are never checked. A streaming flag means only the
 * first fragment of a multi-part attribute is tested.
 */
package com.drabenix.xquery.io.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;

/**
 * Filter that checks for duplicate attributes in a constructed node
 * and reports a duplicate attribute name error.
 */

public class AttributeCheckFilter extends OutputSequenceFilter 
{
   private final QueryRuntime m_queryRuntime;
   private final String       m_lexical;
   /**
    * Bits indexed by QName unique id, one for each attribute name completed since the last element
    * event.
    */
   private final BitVector    m_attributes;

   /**
    * True after an attribute fragment with complete false, so the remaining fragments of that
    * attribute are forwarded without a duplicate test.
    */
   private boolean            m_isBeingStreamed;


   public static final ClassInfo CLASS =
      new ClassInfo(AttributeCheckFilter.class);

   public static final MethodInfo NEW_INSTANCE = new MethodInfo(
         CLASS, "newInstance",
         new Class[] { QueryRuntime.class, String.class },
         AttributeCheckFilter.class);


   private AttributeCheckFilter(QueryRuntime queryRuntime, String lexical)
   {
      m_queryRuntime  = queryRuntime;
      m_lexical       = lexical;
      m_attributes    = new BitVector();
   }

   public void storeElement(int id, CharArrayReference prefix,
      QName name, int depth, ElementAnnotation annotation, boolean isEmpty)
      throws TLException
   {
      m_attributes.clear();
      super.storeElement(id, prefix, name, depth, annotation, isEmpty);
   }

   public void storeAttribute(int id, CharArrayReference prefix,
      QName name, CharArrayReference value, int depth,
      TypeAnnotation type, AttributeMarkup markup, boolean complete)
      throws TLException
   {
      int attrId = name.getUniqueId();
      // A duplicate caught on its first fragment raises the error and is not forwarded. For
      // example, after a complete a="1" sets a's bit, a later a="2" reports the error.
      if (depth > 0 && m_attributes.test(attrId)) {
         if (!m_isBeingStreamed) {
            m_queryRuntime.error(
                  DynamicException.duplicateAttributeName(
                        m_lexical, name.toString()));
         } else {
            super.storeAttribute(id, prefix, name, value, depth,
                  type, markup, complete);
         }
      } else {
         if (complete) {
            // The bit is set only on the final fragment, so the set records names whose attribute
            // has fully arrived.
            m_attributes.set(attrId);
         }
         super.storeAttribute(id, prefix, name, value, depth,
               type, markup, complete);
      }
      // Recorded after every attribute event, so the next call knows whether it continues this
      // attribute.
      m_isBeingStreamed = !complete;
   }

   public OutputSequence setOutputSequence(OutputSequence os)
   {
      m_attributes.clear();
      m_isBeingStreamed = false;
      return super.setOutputSequence(os);
   }

   public final static AttributeCheckFilter newInstance(
      QueryRuntime qir, String lexical)
   {
      return new AttributeCheckFilter(qir, lexical);
   }
}
