package com.drabenix.xquery.common;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.Queriable;

/**
 * SourceIterator is a collection of query engines instances.
 */
public class SourceIterator extends BitVector {
    // Private member data.
    private final QueryEnvironment m_queryEnvironment;
    /**
     * Iterator within this BitVector which keeps our place at all times.
     * @invariant m_iterator is the Iterator for this bit vector.
     */
    private BitVector.Iterator m_iterator;
    /**
     * Number of sources in this iterator.
     * @invariant m_count == the number of sources.
     */
    private int m_count;


    // Public interface.
    /**
     * Constructor.
     * @param queryEnvironment
     *            The collection of query engines.
     */
    public SourceIterator(QueryEnvironment queryEnvironment) {
        // Starts the bit vector with a capacity of 1; set() grows it as needed.
        super(1);
        assert queryEnvironment != null: 
            "SourceIterator(): query environment is null.";

        m_queryEnvironment = queryEnvironment;

        // The iterator is created once and reused for next() and nextQueriable(), so both advance
        // the same position.
        m_iterator = iterator();
    }

    public void set(int index) {
        // Counts only new indexes, so m_count is the number of distinct sources set.
        if (!test(index)) {
            ++m_count;
            super.set(index);
        }
    }

    /**
     * Is more than one source in this iterator?
     * @return True, if more than one source in this iterator. False otherwise.
     */
    public final boolean isMultiSourced() {
        return m_count > 1;
    }

    /**
     * Get next value in bit vector.
     * @return The bits value.
     */
    public final int next() {
        // Returns a negative value once every set bit has been visited.
        return m_iterator.next();
    }

    /**
     * Returns the next available source as a Queriable.
     * @return The Queriable associated with the next available source, or null if no sources
     *         available.
     */
    public final Queriable nextQueriable() {
        Queriable queriable = null;
        int i = m_iterator.next();
        if (i >= 0) {
            queriable = 
                m_queryEnvironment.getQueriable(i).getQueriable();
        }
        return queriable;
    }

    public final void reset() {
        // Clears every bit as well as rewinding, so this empties the iterator rather than only
        // restarting it.
        super.clear();
        m_iterator = iterator();
        m_count = 0;
    }
}
