package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.cache.CacheEntry;

/**
 * One bucket of a hash join table. It holds one HashJoinEntry per distinct key whose masked hash
 * landed here.
 */
class HashJoinBucketHeader {
    /** An array of entries belonging to this bucketHeader. */
    private HashJoinEntry[] m_entries;

    /** The current number of entries in this bucketHeader. */
    private int m_count;

    /** The default entry array size. */
    private final static int ENTRY_ARRAY_SIZE = 32;

// +-------------------+-------------------------------------------------+---

    //
    // Constructor
    //

// +-------------------+-------------------------------------------------+---

    /** Constructor. */
    public HashJoinBucketHeader() {
        // Each bucket starts with 32 slots and grows by doubling.
        m_entries = new HashJoinEntry[ENTRY_ARRAY_SIZE];
        m_count = 0;
    }

// +-------------------+-------------------------------------------------+---

    //
    // Instance methods
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Attempts to bind the cache descriptor to cache entries whose keys match
     * the specified key argument. Returns 0 if no match was made.
     * @param cacheDescriptor
     *          The associated cache cacheDescriptor.
     * @param result
     *          The current key hash code.
     * @param typedValue
     *          The current key typedValue.
     * @return the number of entries bound to the cache as part of this
     * match operation
     */
    public int match(int result, TypedValue typedValue, CacheDescriptor cacheDescriptor)
        throws TLException {

        // Entries are compared first by the full hash and then by value. Distinct keys that share
        // a bucket are therefore kept apart.
        assert (typedValue != null) : "HashJoinTable::match(): typedValue is null.";

        // the match count for bound items
        int matchCount = 0;

        // Keys are unique within a bucket, so the first equal entry is the only match.
        for (int i = 0; i < m_count; i++) {
            // get the next entry
            HashJoinEntry currentEntry = m_entries[i];

            // determine if the specified key matches the current entry key
            if ((currentEntry.m_hashCode == result) &&
                (typedValue.compare(currentEntry.m_value) == 0)) {
                // add all cache entries to the cacheDescriptor
                matchCount = currentEntry.bind(cacheDescriptor);
                // no more matches here
                break;
            }
        }
        // The count is the number of cache entries bound, not the number of keys matched.
        return matchCount;
    }


    /**
     * Maps the specified cache entry under the specified key in this
     * bucket, creating a new entry for a key not seen before.
     * @param hashCode
     *          The hash code of the key.
     * @param typedValue
     *          The key to index into this bucket array.
     * @param cacheEntry
     *          The cache entry to add under the key.
     */
    public void map(int hashCode, TypedValue typedValue, CacheEntry cacheEntry) {
        assert (typedValue != null) : "HashJoinBucketHeader::map(): key is null.";

        // flag indicating if an entry with this key has already been mapped
        boolean isDuplicateKey = false;

        // the entry array to map into
        HashJoinEntry[] entries = m_entries;
        // pointer to the index of the entry after the last set entry
        int firstAvailableEntry = m_count;

        // After the loop, currentEntry points to the matching entry if a duplicate key was found.
        HashJoinEntry currentEntry = null;
        // loop for all mapped entries for this bucketHeader
        for (int i = 0; i < firstAvailableEntry; i++) {
            // get the current entry
            currentEntry = entries[i];

            // check for a key match
            if ((currentEntry.m_hashCode == hashCode) &&
                (typedValue.compareTo(currentEntry.m_value) == 0)) {
                // set the duplicate flag and end the loop
                isDuplicateKey = true;
                // At most one entry per key exists, so the search can stop at the first hit.
                break;
            }
        }

        // if no duplicate key was found
        if (!isDuplicateKey) {
            // if need to grow array
            if (firstAvailableEntry + 1 == entries.length) {
                // grow the entries array by 2
                HashJoinEntry[] newEntries = new HashJoinEntry[m_count << 1];
                // copy all the entries into the new array
                System.arraycopy(entries, 0, newEntries, 0, m_count);
                // reset the array
                m_entries = newEntries;
                // The local array must be refreshed, or the new key would be written into the old
                // array.
                entries = m_entries;
            }

            // create a new entry for this key
            HashJoinEntry newEntry = new HashJoinEntry(hashCode, typedValue);

            // add the new entry to the bucket array
            entries[firstAvailableEntry] = newEntry;

            // increment the count
            firstAvailableEntry++;
            // m_count is advanced only after the slot is filled, so match() never reads a null
            // entry.
            m_count = firstAvailableEntry;

            // A duplicate key reuses its existing entry, and a new key uses the entry just
            // created; either way the cache entry is added below.
            currentEntry = newEntry;
        }

        // add the specified cache entry to the current entry
        currentEntry.add(cacheEntry);
    }


    /** Flushes all entries in this bucketHeader. */
    public void flush() {
        // flush all entries in this array
        int i = m_entries.length;
        // Every slot is walked, including unused ones, which are null and skipped.
        while (--i >= 0) {
            // get the entry
            HashJoinEntry e = m_entries[i];
            // if the entry exists
            if (e != null) {
                e.flush();
            }
        }
    }


    /**
     * Returns the number of entries in this bucketHeader.
     */
    public int getCount() {
        return m_count;
    }
}
