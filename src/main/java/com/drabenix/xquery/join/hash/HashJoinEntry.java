package com.drabenix.xquery.join.hash;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.cache.CacheEntry;

/**
 * One distinct join key together with the cache entries whose items match it.
 */
class HashJoinEntry {
    /** The hash code of the key. */
    protected int m_hashCode;

    /**
     * The cache entries associated with the hashJoin key and whose items will
     * be bound whenever a join key matches into this entry.
     */
    protected CacheEntry[] m_entries;

    /** The current number of entries. */
    protected int m_count;

    /** The key associated with this hash entry. */
    protected TypedValue m_value;

    /** The default initial entries array size. */
    private final static int DEFAULT_INITIAL_SIZE = 2;

// +-------------------+-------------------------------------------------+---

    //
    // Constructor
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Constructor.
     * @param value
     *          The value associated with this hash entry.
     */
    public HashJoinEntry(int hashCode, TypedValue value) {
        assert (value != null) : "HashJoinEntry(): value is null.";

        // The key is copied with copyValue(true), so later changes to the caller's value do not
        // alter the stored key.
        m_value = value.copyValue(true);
        m_hashCode = hashCode;
        // The list starts with 2 slots and grows by 2 at a time.
        m_entries = new CacheEntry[DEFAULT_INITIAL_SIZE];
        m_count = 0;
    }

// +-------------------+-------------------------------------------------+---

    //
    // Instance methods
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Adds the specified cacheEntry to the match set of this hash entry. The
     * previously added cache entry is checked for and duplicate cache entries
     * are not added.
     * @param cacheEntry
     *          The cache entry to add to the match set.
     */
    public void add(CacheEntry cacheEntry) {
        assert (cacheEntry != null) : "HashJoinEntry::add(): cacheEntry is null.";
        assert (m_entries != null) : "HashJoinEntry::add(): m_entries is null.";

        // don't add the entry, if this entry was previously added
        if ((m_count == 0) || (m_entries[m_count - 1] != cacheEntry)) {
            // if the cache array has been filled
            if (m_count >= m_entries.length) {
                // copy all the existing entries
                CacheEntry[] newEntries = new CacheEntry[m_entries.length + 2];
                // Growth is linear. For example, 2 becomes 4, then 6.
                System.arraycopy(m_entries, 0, newEntries, 0, m_entries.length);
                // change the new reference
                m_entries = newEntries;
            }

            // add a reference to this cache entry
            cacheEntry.reference();
            // and keep track
            m_entries[m_count] = cacheEntry;
            // increment the count
            m_count++;
        }
    }


    /**
     * Binds the cache entries of this hash entry to the specified
     * cacheDescriptor.
     * @param cacheDescriptor
     *          The cacheDescriptor to bind.
     * @return the count of entries bound
     */
    public final int bind(CacheDescriptor cacheDescriptor) {
        assert (cacheDescriptor != null) : "HashJoinEntry::bind(): cacheDescriptor is null.";
        // The descriptor receives the array itself together with the live count. Slots beyond
        // m_count are ignored.
        cacheDescriptor.set(m_entries, m_count);
        return m_count;
    }


    /** Flushes this hash entry of all cache entry references. */
    public void flush() {
        // flush all entries in this array
        int i = m_entries.length;
        // Every stored cache entry is flushed. The slots are not cleared.
        while (--i >= 0) {
            // get the entry
            CacheEntry entry = m_entries[i];
            // if the entry exists
            if (entry != null) {
                entry.flush();
            }
        }
    }
}
