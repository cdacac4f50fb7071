package com.drabenix.xquery.compile.sequence;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.CombiningExpression;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.Iterator;

/**
 * Implementation of the <tt>intersect</tt> operator, which computes the common
 * items of the two operand sequences.
 */
public class IntersectExpression extends CombiningExpression {

   /** Constructs a new <tt>intersect</tt> expression from the specified operands. */
   public IntersectExpression(XQueryExpression source, Sequence operand1, Sequence operand2) {
      super(source, operand1, operand2);
   }

   /** {@inheritDoc} */
   protected IntersectExpression(IntersectExpression expr) throws TLException {
      super(expr);
   }

   /** {@inheritDoc} */
   public Sequence copy() throws TLException {
      return new IntersectExpression(this);
   }

   /** {@inheritDoc} */
   protected String getOperatorName() {
      return "intersect";
   }

   /** {@inheritDoc} */
   protected MetaReferenceSet merge(MetaReferenceSet operand1, MetaReferenceSet operand2) {
      // Filters operand1 in place, keeping only the references that operand2 also contains, and
      // returns that same object. operand2 is never changed.
      Iterator iter = operand1.iterator();
      while (iter.hasNext()) {
         MetaReference ref = (MetaReference) iter.next();
         if (!operand2.contains(ref)) {
            operand1.remove(ref);
         }
      }
      return operand1;
   }
}
