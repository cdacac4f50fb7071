/*
 * Computes the metadata reference set for a union of two sequences; the other members only build,
 * copy and name the expression. merge uses a BitVector keyed by reference handles to see what each
 * operand adds. If one side adds nothing, the other side's set is returned as is; otherwise a new
 * set is built under the two sets' common ancestor.
 */
package com.drabenix.xquery.compile.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.xquery.compile.CombiningExpression;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.Iterator;

/**
 * Implementation of the <tt>union</tt> operator, which creates a combined
 * sequence from two operands.
 */
public class UnionExpression extends CombiningExpression {

   /** Constructs a new <tt>union</tt> expression from the specified operands. */
   public UnionExpression(XQueryExpression source, Sequence operand1, Sequence operand2) {
      super(source, operand1, operand2);
   }

   /** {@inheritDoc} */
   protected UnionExpression(UnionExpression expr) throws TLException {
      super(expr);
   }

   /** {@inheritDoc} */
   public Sequence copy() throws TLException {
      return new UnionExpression(this);
   }

   /** {@inheritDoc} */
   protected String getOperatorName() {
      return "union";
   }

   /** {@inheritDoc} */
   protected MetaReferenceSet merge(MetaReferenceSet lhsSet, MetaReferenceSet rhsSet) {
      MetaReferenceSet mergedSet;
      BitVector tester = new BitVector();
      boolean uniqueItems1 = false;
      boolean uniqueItems2 = false;
      Iterator iter = lhsSet.iterator();
      while (iter.hasNext()) {
         MetaReference ref = (MetaReference) iter.next();
         // Any lhs reference missing from rhs means the union must contain more than rhsSet alone.
         if (!rhsSet.contains(ref)) {
            uniqueItems1 = true;
         }
         tester.set(ref.getHandle());
      }
      iter = rhsSet.iterator();
      while (iter.hasNext()) {
         MetaReference ref = (MetaReference) iter.next();
         int handle = ref.getHandle();
         // A clear bit here means the handle occurs only in rhsSet.
         if (!tester.test(handle)) {
            tester.set(handle);
            uniqueItems2 = true;
         }
      }
      // For example, lhs {a} with rhs {a,b} returns rhsSet, and lhs {a,b} with rhs {a} returns
      // lhsSet.
      if (!uniqueItems1) {
         mergedSet = rhsSet;
      } else if (!uniqueItems2) {
         mergedSet = lhsSet;
      } else {
         MetaReferenceSet ancestor = lhsSet.findCommonAncestor(rhsSet);
         mergedSet = new MetaReferenceSet(ancestor.getSchemaDefinition(), ancestor);
         iter = lhsSet.iterator();
         while (iter.hasNext()) {
            MetaReference ref = (MetaReference) iter.next();
            int handle = ref.getHandle();
            // Clearing the bit adds a repeated lhs handle once and leaves only rhs-only handles
            // set for the next loop.
            if (tester.test(handle)) {
               tester.unset(handle);
               mergedSet.add(ref);
            }
         }
         iter = rhsSet.iterator();
         while (iter.hasNext()) {
            MetaReference ref = (MetaReference) iter.next();
            if (tester.test(ref.getHandle())) {
               MetaReference parent = ref.getParent();
               MetaReference ancestorParent = ancestor.find(parent);
               // Climbs the rhs reference's parents until one is found in the ancestor set; the
               // assert requires such a parent before the chain runs out.
               while (ancestorParent == null) {
                  parent = parent.getParent();
                  assert parent != null;
                  ancestorParent = ancestor.find(parent);
               }
               // Re-creates the reference under that ancestor parent, keeping its meta node and
               // context.
               mergedSet.add(new MetaReference(ancestorParent, ref.getMetaNode(), ref.getContext()));
            }
         }
      }
      return mergedSet;
   }
}
