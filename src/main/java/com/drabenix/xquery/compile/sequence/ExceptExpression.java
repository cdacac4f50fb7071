package com.drabenix.xquery.compile.sequence;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.CombiningExpression;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.Iterator;

/**
 * Implementation of the <tt>except</tt> operator, which returns only those items
 * of the first sequence that are not in the second sequence.
 */
public class ExceptExpression extends CombiningExpression {

   /** Constructs a new <tt>except</tt> expression from the specified operands. */
   public ExceptExpression(XQueryExpression source, Sequence operand1, Sequence operand2) {
      super(source, operand1, operand2);
   }

   /** {@inheritDoc} */
   protected ExceptExpression(ExceptExpression expr) throws TLException {
      super(expr);
   }

   /** {@inheritDoc} */
   public Sequence copy() throws TLException {
      return new ExceptExpression(this);
   }

   /** {@inheritDoc} */
   protected String getOperatorName() {
      return "except";
   }
   
   /** {@inheritDoc} */
   protected MetaReferenceSet merge(MetaReferenceSet lhsSet, MetaReferenceSet rhsSet) {
      // Removes each shared reference from both sets, so both operands are changed in place and
      // lhsSet is handed back as the result. Removing through the set while its iterator is open
      // relies on MetaReferenceSet allowing that.
      Iterator iter = lhsSet.iterator();
      while (iter.hasNext()) {
         MetaReference ref = (MetaReference) iter.next();
         if (rhsSet.contains(ref)) {
            lhsSet.remove(ref);
            rhsSet.remove(ref);
         }
      }
      return lhsSet;
   }

   /** {@inheritDoc} */
   protected boolean areBothSequencesIncluded() {
      // Only the left operand's items can reach the result of except, so the right sequence is
      // reported as not included.
      return false;
   }

   /** {@inheritDoc} */
   protected boolean isOptimizedMergedPath(MetaReferenceSet lhsSet, MetaReferenceSet rhsSet, MetaReferenceSet mergedSet) {
      // A merge result that is the very same object as the right operand counts as the optimized
      // path. Identity is compared here, not contents.
      return lhsSet == rhsSet;
   }

}
