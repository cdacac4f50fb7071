/*
 * Holds one piece of an HTTP replacement template, either literal text or a QName still to be
 * filled in; replace turns the part into a literal, and reset empties it.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

public class HttpReplacementPart
{
   private boolean isLiteral;

   private Object  part;


   public HttpReplacementPart(CharArrayReference literal)
   {
      super();

      isLiteral = true;
      part = literal;
   }

   public HttpReplacementPart(QName qn)
   {
      super();

      isLiteral = false;
      part = qn;
   }

   public void reset()
   {
      isLiteral = false;
      part = null;
   }

   public void replace(CharArrayReference literal)
   {
      part = literal;
      isLiteral = true;
   }

   public final boolean isLiteral()
   {
      return isLiteral;
   }

   public final Object getPart()
   {
      return part;
   }

   public CharArrayReference getValue()
   {
      // Returns null for a QName part and after reset.
      return part instanceof CharArrayReference ? (CharArrayReference) part : null;
   }

}
