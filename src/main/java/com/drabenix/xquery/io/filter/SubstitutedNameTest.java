/*
 * Accepts a name when its unique id is set in a bit vector of ids. The vector is either passed in
 * or built from a primary name plus the name of each entry of a substitution iterator. The type
 * annotation plays no part in acceptance, and two tests are equal only if both are exactly this
 * class with equal bit sets.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.TypeAnnotation;

import java.util.Iterator;

public class SubstitutedNameTest implements FilterTest {

   /**
    * Bit n set means a name whose unique id is n is accepted.
    */
   private final BitVector m_names;

   public SubstitutedNameTest(final BitVector names) {
      assert names != null : "SubstitutedNameTest(): names is null.";
      // The caller's vector is kept by reference, not copied.
      m_names = names;
   }

   /**
    * Constructor that creates a test that accepts the primary name and
    * all names of its substitutions.
    */
   public SubstitutedNameTest(final QName primary, final Iterator substituted) {
      assert primary != null : "SubstitutedNameTest(): primary is null.";
      assert substituted != null : "SubstitutedNameTest(): substituted is null.";

      m_names = new BitVector();
      // The primary name is accepted even when the iterator yields nothing.
      m_names.set(primary.getUniqueId());

      while (substituted.hasNext()) {
         // Each element must be a SubstitutionGroup.Substitution, or this cast throws
         // ClassCastException.
         final SubstitutionGroup.Substitution sub = (SubstitutionGroup.Substitution) substituted.next();
         m_names.set(sub.getName().getUniqueId());
      }
   }

   public final boolean accepts(final QName name, final TypeAnnotation typeAnnotation) {
      assert name != null : "SubstitutedNameTest::accepts(): name is null.";
      return m_names.test(name.getUniqueId());
   }

   public final boolean equals(final FilterTest filterTest) {
      assert filterTest != null : "NameTest::equals(): filterTest is null.";
      boolean equal = false;
      // The exact class is compared, so an instance of a subclass never compares equal.
      if (filterTest.getClass() == SubstitutedNameTest.class) {
         final SubstitutedNameTest other = (SubstitutedNameTest) filterTest;
         equal = m_names.equals(other.m_names);
      }
      return equal;
   }
}
