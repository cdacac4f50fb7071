package com.drabenix.xquery.join.hash;

import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Cursor used by DeepHashJoinTable. The table's match() casts any cursor it receives to this
 * class, so cursors from other tables must not be passed to it.
 */
public class DeepHashJoinCursor implements HashCursor {
    /** The cacheDescriptor for this cursor. */
    private final CacheDescriptor m_cacheDescriptor;

    /** The class information for use in code generation. */
    public static final ClassInfo CLASS = new ClassInfo(DeepHashJoinCursor.class);

    /** Method information for the getCacheDescriptor method. */
    public static final MethodInfo GET_CACHE_DESCRIPTOR = new MethodInfo(CLASS,
        "getCacheDescriptor", CacheDescriptor.class);

// +-------------------+-------------------------------------------------+---

    //
    // Constructors
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Constructor.
     */
    DeepHashJoinCursor() {
        // Each cursor owns its own descriptor, so concurrent cursors on one table do not overwrite
        // each other's matches.
        m_cacheDescriptor = new CacheDescriptor();
    }

// +-------------------+-------------------------------------------------+---

    //
    // Business methods
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Resets this cursor.
     * Flushes all cache entries from the cacheDescriptor.
     */
    public final void reset() {
        // The descriptor is flushed first and then leaves its cache entries. This releases the
        // previous match before the cursor is reused.
        m_cacheDescriptor.flush();
        m_cacheDescriptor.leaveCacheEntries();
    }

    /**
     * Gets the cache descriptor for this cursor.
     * @return the cache descriptor for this cursor.
     */
    public final CacheDescriptor getCacheDescriptor() {
        // The same descriptor object is returned on every call. The table binds matches into it in
        // place.
        return m_cacheDescriptor;
    }

}
