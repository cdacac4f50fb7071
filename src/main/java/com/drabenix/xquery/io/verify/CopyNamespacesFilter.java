/*
 * Raises a namespace-sensitive content error for element and attribute events whose annotation has
 * basic type 46 or 44 while namespace preservation is off; every event is still forwarded
 * unchanged to the delegate. With preservation on, or with no annotation, no check is made.
 * Attribute errors carry a name="value" text from attributeLexical and element errors a tag from
 * elementLexical, each alongside the lexical text given at creation. A flag stops an attribute
 * sent in fragments from reporting more than once.
 */
package com.drabenix.xquery.io.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.TypeException;

/**
 * Filter that performs namespace checks for element and attribute nodes
 * with namespace preservation turned off. If an element or attribute is
 * annotated with a namespace-sensitive basic type, a namespace-sensitive
 * content error is raised.
 */

public class CopyNamespacesFilter extends OutputSequenceFilter
{
   private final QueryRuntime m_queryRuntime;
   private final String       m_lexical;
   /**
    * When true, storeAttribute and storeElement skip the annotation check entirely.
    */
   private final boolean      m_preserve;
   private final boolean      m_inherit;

   /**
    * True after a checked attribute fragment with complete false, so the error is raised only for
    * the first fragment of that attribute.
    */
   private boolean            m_nodeHasError;


   public static final ClassInfo CLASS =
      new ClassInfo(CopyNamespacesFilter.class);

   public static final MethodInfo NEW_INSTANCE = new MethodInfo(
         CLASS, "newInstance",
         new Class[] { QueryRuntime.class, String.class, boolean.class, boolean.class },
         CopyNamespacesFilter.class);


   private CopyNamespacesFilter(QueryRuntime queryRuntime, String lexical,
         boolean preserve, boolean inherit)
   {
      m_queryRuntime = queryRuntime;
      m_lexical      = lexical;
      m_preserve     = preserve;
      m_inherit      = inherit;
   }

   public void storeDocument(CharArrayReference baseUri,
         PropertyAccessor accessor)
      throws TLException 
   {
      flush();
      super.storeDocument(baseUri, accessor);
   }

   public void storeAttribute(int uniqueId, CharArrayReference prefix,
         QName name, CharArrayReference value, int depth,
         TypeAnnotation attributeAnnotation, AttributeMarkup markup,
         boolean complete)
      throws TLException
   {
      // Both the error test and the fragment tracking are skipped for unannotated attributes or
      // when preservation is on, leaving the flag unchanged.
      if (attributeAnnotation != null && !m_preserve) {
         int basicType = attributeAnnotation.getBasicType();
         if (basicType == 46 || basicType == 44) {
            if (!m_nodeHasError) {
               m_queryRuntime.error(TypeException.namespaceSensitiveContent(
                     attributeLexical(prefix, name, value, complete), m_lexical));
            }
         }
         // Example: a matching attribute sent in two fragments. The first fragment (complete
         // false) raises the error and sets the flag; the second is not reported and clears the
         // flag.
         m_nodeHasError = !complete;
      }

      super.storeAttribute(uniqueId, prefix, name, value, depth,
            attributeAnnotation, markup, complete);
   }

   public void storeBinary(int uniqueId, CharArrayReference contentType,
         byte[] data, int offset, int length, int depth, boolean complete)
      throws TLException
   {
      flush();
      super.storeBinary(uniqueId, contentType, data, offset, length, 
            depth, complete);
   }

   public void storeCData(int uniqueId, CharArrayReference cdata,
         int depth, boolean complete)
      throws TLException
   {
      flush();
      super.storeCData(uniqueId, cdata, depth, complete);
   }

   public void storeComment(int uniqueId, CharArrayReference comment,
      int depth, boolean complete)
      throws TLException
   {
      flush();
      super.storeComment(uniqueId, comment, depth, complete);
   }

   public void storeElement(int uniqueId, CharArrayReference prefix,
         QName name, int depth, ElementAnnotation annotation, boolean complete)
      throws TLException
   {
      if (annotation != null && !m_preserve) {
         int basicType = annotation.getBasicType();
         // No fragment tracking is kept for elements, so each matching element event raises the
         // error.
         if (basicType == 46 || basicType == 44) {
            m_queryRuntime.error(TypeException.namespaceSensitiveContent(
                  elementLexical(prefix, name), m_lexical));
         }
      }

      super.storeElement(uniqueId, prefix, name, depth, annotation, complete);
   }

   public void storePI(int uniqueId, CharArrayReference target,
         CharArrayReference data, int depth, CharArrayReference extra,
         boolean complete)
      throws TLException
   {
      flush();
      super.storePI(uniqueId, target, data, depth, extra, complete);
   }

   public void storeText(int uniqueId, CharArrayReference text,
         int depth, boolean complete)
      throws TLException
   {
      flush();
      super.storeText(uniqueId, text, depth, complete);
   }

   public void storeWhiteSpace(int uniqueId, CharArrayReference text,
         int depth, boolean complete)
      throws TLException
   {
      flush();
      super.storeWhiteSpace(uniqueId, text, depth, complete);
   }
   
   public void setComplete()
      throws TLException
   {
      flush();
      super.setComplete();
   }


   public final static CopyNamespacesFilter newInstance(QueryRuntime qir,
         String lexical, boolean preserve, boolean inherit)
   {
      return new CopyNamespacesFilter(qir, lexical, preserve, inherit);
   }


   /**
    * Builds the name as a start tag for the error message; prefix p and local name x give "<p:x>".
    * The capacity counts the prefix plus colon, the local name and both angle brackets. Only the
    * QName's local name is used.
    */
   private static String elementLexical(CharArrayReference prefix, QName name)
   {
      UnsyncStringBuffer sb = new UnsyncStringBuffer((
            prefix != null ? (prefix.length() + 1) : 0) + 
            name.getLocalName().length() + 2);
      sb.append('<');
      if (prefix != null) {
         sb.append(prefix);
         sb.append(':');
      }
      sb.append(name.getLocalName());
      sb.append('>');
      return sb.toString();
   }

   /**
    * Builds prefix:name="value" with the value escaped for double quotes. storeAttribute passes
    * its complete flag as isOpen, so an incomplete fragment with value ab gives a="ab...". The
    * capacity covers the prefix and colon, the unescaped value, the three dots, the '=' and both
    * quotes.
    */
   private static String attributeLexical(CharArrayReference prefix,
         QName name, CharArrayReference value, boolean isOpen)
   {
      UnsyncStringBuffer sb = new UnsyncStringBuffer((
            prefix != null ? (prefix.length() + 1) : 0) + name.getLocalName().length()
            + value.length() + (isOpen ? 0 : 3) + 3);
      if (prefix != null) {
         sb.append(prefix);
         sb.append(':');
      }
      sb.append(name.getLocalName());
      sb.append('=');
      sb.append('"');
      XMLEncoder.encodeDoubleQuote(sb, value);
      if (!isOpen) {
         sb.append("...");
      }
      sb.append('"');
      return sb.toString();
   }

   private void flush()
   {
   }
}
