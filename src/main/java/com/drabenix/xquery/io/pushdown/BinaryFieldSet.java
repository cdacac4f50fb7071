package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * Pair of left and right hand side field sets.
 *
 * -------------------------------------------------------------- */
public class BinaryFieldSet {
    /**
     * Not final because reverse swaps the two sides in place.
     */
    private FieldSet m_left; // Left hand side.
    private FieldSet m_right; // Right hand side.

    /**
     * Constructor.
     * 
     * @param leftReferenceSet the left-hand side reference set.
     * @param rightReferenceSet the right-hand side reference set.
     */
    public BinaryFieldSet(
        final MetaReferenceSet leftReferenceSet,
        final MetaReferenceSet rightReferenceSet) {
        // Validate state.
        assert (leftReferenceSet != null && rightReferenceSet != null) : "BinaryFieldSet(): missing operands.";

        // Save parameters into instance.
        m_left = leftReferenceSet.asFieldSet();
        // Both sides are converted at construction; later changes to the reference sets are not
        // seen here.
        m_right = rightReferenceSet.asFieldSet();
    }

    /*
     * Retrieves the left-hand side field set.
     */
    public final FieldSet getLeft() {
        // Retrieve the LHS field set.
        return m_left;
    }

    /*
     * Retrieves the right-hand side field set.
     */
    public final FieldSet getRight() {
        // Retrieve the RHS field set.
        return m_right;
    }

    /*
     * Swaps the LHS and RHS field sets and returns this object.
     */
    public final BinaryFieldSet reverse() {
        // Mutates this object and returns it for chaining; any holder of this instance sees the
        // swapped sides too.
        FieldSet left = m_left;
        m_left = m_right;
        m_right = left;
        return this;
    }

    /*
     * Retrieves the queriable for the left-hand field set.
     */
    public final Queriable getQueriableLeft() {
        // Reflects the current left side, so after reverse it yields what was the right queriable.
        return m_left.getQueriable();
    }

    /*
     * Retrieves the queriable for the right-hand field set.
     */
    public final Queriable getQueriableRight() {
        return m_right.getQueriable();
    }
}
