/*
 * Forwards output to the next sequence but drops the element annotation from every element it
 * stores. Attributes pass through with their type annotation unchanged, and newInstance builds a
 * filter whose next sequence comes from NullOutputSequence.getInstance().
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.OutputSequenceDecorator;

public class StripTypeFilter extends OutputSequenceDecorator {

   /**
    * Code-generation descriptors for this class and its static newInstance factory.
    */
   public static final ClassInfo CLASS = new ClassInfo(StripTypeFilter.class);
   public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance", StripTypeFilter.class);

   public StripTypeFilter(final OutputSequence next) {
      super(next, 0);
   }

   @Override
   public void storeElement(final int nodeId,
         final CharArrayReference prefix,
         final QName name, final int depth,
         final /*@nullable@*/ ElementAnnotation annotation,
         final boolean isEmpty) throws TLException {
      // The annotation passed in is replaced by null, while the other arguments go through as
      // given.
      super.storeElement(nodeId, prefix, name, depth, null, isEmpty);
   }

   public static StripTypeFilter newInstance() {
      return new StripTypeFilter(NullOutputSequence.getInstance());
   }

   @Override
   public void storeAttribute(final int nodeId, final CharArrayReference prefix, final QName name, final CharArrayReference value, int depth,
         final /*@nullable@*/ TypeAnnotation annotation, final AttributeMarkup markup, final boolean complete) throws TLException {
      // Every argument goes through unchanged, including the type annotation.
      super.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
   }
}
