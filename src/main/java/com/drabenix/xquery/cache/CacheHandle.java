/*
 * Handle to cached data: it checks expiry against a document's properties and exposes and reads
 * the cache metadata.
 */
package com.drabenix.xquery.cache;

import com.drabenix.xml.io.PropertyAccessor;

import java.io.IOException;

public interface CacheHandle {

    boolean hasExpired(PropertyAccessor documentObject);
    CacheMetaData getMetaData();
    void read(CacheMetaData cacheMetaData) throws IOException;

}
