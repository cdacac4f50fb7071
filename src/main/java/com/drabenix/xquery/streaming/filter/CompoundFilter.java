/*
 * Stream filter that accepts a stream only when each filter in its array accepts it, checked in
 * array order.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.streaming.StreamFilter;

/**
 * <code>StreamFilter</code> to which other <code>StreamFilter</code>s can be appended.
 *
 */
public class CompoundFilter extends AbstractStreamFilter {
    private StreamFilter[] m_streamFilters;

    public CompoundFilter(StreamFilter[] streamFilters) {
        m_streamFilters = streamFilters;
    }

    public boolean accepts(CharArrayReference documentURI, PropertyAccessor streamAccessor) throws TLException {
        boolean acceptable = true;
        // Stops at the first rejection, so later filters are not consulted. An empty array accepts
        // every stream.
        for (int i = 0; acceptable && (i < m_streamFilters.length); i++) {
            acceptable = m_streamFilters[i].accepts(documentURI, streamAccessor);
        }
        return acceptable;
    }

    /**
     * Grows the array by one in place and returns this same object. Anyone already holding this
     * compound sees the appended filter.
     */
    public StreamFilter merge(StreamFilter streamFilter) {
        StreamFilter[] compoundFilter = new StreamFilter[m_streamFilters.length + 1];
        System.arraycopy(m_streamFilters, 0, compoundFilter, 0, m_streamFilters.length);
        compoundFilter[m_streamFilters.length] = streamFilter;
        m_streamFilters = compoundFilter;
        return this;
    }
}
