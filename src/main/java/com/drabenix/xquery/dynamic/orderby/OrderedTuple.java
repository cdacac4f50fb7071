package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xquery.cache.CacheEntry;

/**
 * An element that contains the sort key values and a reference to a plugged
 * sequence. The handling of the typed values is also deferred to subclasses
 * and has been based on the minimum order spec group by clause needs.
 */
public interface OrderedTuple extends CacheEntry {

    /**
     * Releases the wrapped entry along with any keys the implementation holds.
     */
    public void clear();

    public CacheEntry getCacheEntry();

}
