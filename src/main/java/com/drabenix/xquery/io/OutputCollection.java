package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

import java.util.Collection;

/**
 * <code>OutputCollection</code> adds an iteration result item as a String object to the
 * {@link Collection} instance encapsulated by this <code>OutputCollection</code> object.
 * 
 */
public class OutputCollection extends AbstractOutputAccumulator {

    /**
     * Supplied by the caller and written to directly; no copy is made.
     */
    private final Collection<String> m_collection;

    /**
     * Constructs a new <code>OutputCollection</code> instance with the given Collection.
     * 
     * @param collection
     *            The JDK Collection used to collect the query iteration results into <br>
     * @see com.drabenix.xquery.io.AbstractOutputAccumulator
     */
    public OutputCollection(Collection<String> collection) {
        m_collection = collection;
    }

    /**
     * Returns the Collection used to accumulate the resultant XQuery result sequence.
     * 
     * @return The JDK Collection currently used by the OutputCollection to collect iteration
     *         results. <br>
     * @see com.drabenix.xquery.io.AbstractOutputAccumulator
     */
    public final Collection<String> getCollection() {
        return m_collection;
    }

    /** {@inheritDoc} */
    protected void accumulate(String item) throws TLException {
        // Adds each item in the order given; a set removes duplicates and a list keeps them.
        m_collection.add(item);
    }
}
