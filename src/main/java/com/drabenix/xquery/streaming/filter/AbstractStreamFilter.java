/*
 * Gives stream filters a default merge that returns a new CompoundFilter accepting a stream only
 * when both this filter and the other one accept it.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.xquery.streaming.StreamFilter;

/**
 * Basic <code>StreamFilter</code>.
 *
 */
public abstract class AbstractStreamFilter implements StreamFilter {
    public StreamFilter merge(StreamFilter streamFilter) {
        return new CompoundFilter(new StreamFilter[] { this, streamFilter });
    }
}
