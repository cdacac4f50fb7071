package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;

/**
 * Input that can order its result set.
 *
 * -------------------------------------------------------------- */
public interface Orderable {
    /**
     * Communicates to the input handler to order the result set input for each
     * field set of the order subsequence.
     *
     * @param orderSubsequence the order subsequence.
     * @param ascending the flag of ascending versus descending order.
     * @param emptyGreatest the flag of empty values ordering greatest.
     * @param stable the flag of stable ordering.
     */
    void order(
        FieldSet orderSubsequence,
        boolean ascending,
        boolean emptyGreatest,
        boolean stable)
        throws TLException;
}
