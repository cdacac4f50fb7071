/*
 * Builds a node comparison that gives the LessThan operator to NodeComparisonExpression. Apart
 * from its class id, taken once at class load, it only adds a copy() that clones through the
 * private copy constructor.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.LessThan;

public class BeforeExpression extends NodeComparisonExpression
   {
   public int getClassId() { return CLASS_ID; }
   public static final int CLASS_ID = getUniqueClassId();

   public BeforeExpression(XQueryExpression lexicalForm, Sequence lhs, Sequence rhs)
      {
      super(lexicalForm,lhs,rhs,LessThan.getInstance());
      }

   private BeforeExpression(BeforeExpression expression)
      throws TLException
      {
      super(expression);
      return;
      }

   public Sequence copy()
      throws TLException
      {
      return new BeforeExpression(this);
      }

   }
