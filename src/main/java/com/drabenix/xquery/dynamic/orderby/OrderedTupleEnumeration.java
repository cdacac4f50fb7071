/*
 * Walks an array of ordered tuples in index order, handing out the cache entry each tuple wraps
 * rather than the tuple itself.
 */
package com.drabenix.xquery.dynamic.orderby;

import java.util.Enumeration;

/**
 * An ordered tuple enumeration.
 */
public class OrderedTupleEnumeration implements Enumeration {

    public OrderedTupleEnumeration(Object streamTuples[]) {
        assert streamTuples != null :
            "OrderedTupleEnumeration() - streamTuples cannot be null";
        m_index = 0;
        // The array is kept, not copied. Every element must be an OrderedTuple, or nextElement
        // fails with a ClassCastException.
        m_streamTuples = streamTuples;
    }



    public boolean hasMoreElements () {
        return (m_index < m_streamTuples.length) ? true : false;
    }


    public Object nextElement () {
        Object nextElement;
       
        if (m_index < m_streamTuples.length) {
            OrderedTuple tuple = (OrderedTuple) m_streamTuples[m_index];
            m_index++;
            nextElement = tuple.getCacheEntry();   
        } else {
	    nextElement = null;
	}

        return nextElement;
    }

    Object[] m_streamTuples;
    private int m_index;
}
