/*
 * Builds a node comparison that hands the GreaterThan operator to NodeComparisonExpression, which
 * does the comparing. The class adds only its own class id, set once when the class loads, and a
 * copy() that clones through the private copy constructor.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.GreaterThan;

public class AfterExpression extends NodeComparisonExpression
   {
   public int getClassId() { return CLASS_ID; }
   public static final int CLASS_ID = getUniqueClassId();

   public AfterExpression
         (
         XQueryExpression lexicalValue,
         Sequence lhs,
         Sequence rhs
         )
      {
      super(lexicalValue, lhs, rhs, GreaterThan.getInstance());
      }

   private AfterExpression(AfterExpression expression)
      throws TLException
      {
      super(expression);
      return;
      }

   public Sequence copy()
      throws TLException
      {
      return new AfterExpression(this);
      }

   }  /* End class AfterExpression. */
