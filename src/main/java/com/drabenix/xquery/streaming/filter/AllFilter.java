/*
 * Singleton stream filter that accepts every stream. Merging it with another filter simply returns
 * the other filter.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.streaming.StreamFilter;

/**
 * <code>StreamFilter</code> that accepts everything.
 *
 */
public class AllFilter extends AbstractStreamFilter {
    private static final AllFilter INSTANCE = new AllFilter();

    private AllFilter() {
    }

    public boolean accepts(CharArrayReference documentURI, PropertyAccessor streamAccessor) throws TLException {
        return true;
    }

    public StreamFilter merge(StreamFilter streamFilter) {
        // Acting as the identity for merge means the provider's default filter never ends up
        // nested inside a CompoundFilter.
        return streamFilter;
    }

    public static AllFilter getInstance() {
        return INSTANCE;
    }
}
