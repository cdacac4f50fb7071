/*
 * Tuple holding one cache entry together with its sort key values, one per key position. The key
 * values are released along with the entry.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheEntry;

/**
 * An ordered tuple for multiple keys.
 */
public class MultiKeyOrderedTuple extends AbstractOrderedTuple {

    public MultiKeyOrderedTuple(TypedValue[] keys, CacheEntry cacheEntry)
    {
        super(cacheEntry);

        m_typedValues = keys;
    }


    public void clear() {
        assert m_cacheEntry != null :
            "SingleKeyOrderedTuple::clear(): m_cacheEntry is null.";
	super.clear();
        // The key array may be absent and its slots may be null. Each value present is released
        // and its slot nulled.
        if (m_typedValues != null) {
            for (int i = 0; i < m_typedValues.length; i++) {
                if (m_typedValues[i] != null) {
                    m_typedValues[i].release();
                    m_typedValues[i] = null;
                }
            }
        }
    }


    /**
     * Returns the stored array itself, so comparators read the keys without copying.
     */
    public TypedValue[] getTypedValues() {
        return m_typedValues;
    }


    // local fields
    private TypedValue[] m_typedValues;
}
