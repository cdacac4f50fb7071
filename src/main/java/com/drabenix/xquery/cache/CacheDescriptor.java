/*
 * Holds an ordered, growable array of cache entries along with a count of the used slots. add
 * appends a single entry. set merges a batch into the array by entry id and assumes both sides are
 * already sorted in ascending id order. flush empties the descriptor, flushing each entry unless
 * leaveCacheEntries was called.
 */
package com.drabenix.xquery.cache;

public class CacheDescriptor {

    /**
     * Slots from m_count up to the array's length are null or unused.
     */
    protected CacheEntry[] m_cacheEntries;
    protected int m_count;

    /**
     * Once set, flush only drops its references and doesn't flush the entries, which others then
     * keep.
     */
    private boolean m_leaveEntriesIntact;

    private static final int INITIAL_SIZE = 32;

    //--------------------------------------------------------------------------

    public CacheDescriptor() {
        m_cacheEntries = new CacheEntry[INITIAL_SIZE];
        m_count = 0;

        m_leaveEntriesIntact = false;
    }

    //--------------------------------------------------------------------------

    public void leaveCacheEntries() {
        m_leaveEntriesIntact = true;
    }

    //--------------------------------------------------------------------------

    public final CacheEntry[] getEntries() {
        // This is the internal array itself. Only its first getCount() slots are meaningful.
        return m_cacheEntries;
    }

    public final int getCount() {
        return m_count;
    }
    //--------------------------------------------------------------------------

    public void add(CacheEntry cacheEntry) {
        // Grows in steps of INITIAL_SIZE. For example, when all 32 slots are full, adding a 33rd
        // entry enlarges the array to 64.
        if ((m_count + 1) > m_cacheEntries.length) {
            final CacheEntry[] newCacheEntries = new CacheEntry[m_cacheEntries.length + INITIAL_SIZE];
            System.arraycopy(m_cacheEntries, 0, newCacheEntries, 0, m_cacheEntries.length);
            m_cacheEntries = newCacheEntries;
        }

        m_cacheEntries[m_count] = cacheEntry;
        ++m_count;
    }

    public void set(CacheEntry[] cacheEntries, int count) {
        assert cacheEntries != null    : "CacheDescriptor::set(): cacheEntries is null.";
        assert count > 0               : "CacheDescriptor::set(): count is invalid.";
        assert count <= cacheEntries.length : "CacheDescriptor::set(): count is invalid.";

        // Capacity for the whole batch is reserved up front, growing by at least count. For
        // example, with length 32, m_count 30 and count 5, the array grows to 64, so the inserts
        // below never overflow.
        if ((m_count + count) > m_cacheEntries.length) {
            final CacheEntry[] newCacheEntries =
                new CacheEntry[m_cacheEntries.length + Math.max(INITIAL_SIZE, count)];

            System.arraycopy(m_cacheEntries, 0, newCacheEntries, 0, m_count);
            m_cacheEntries = newCacheEntries;
        }

        if (m_count == 0) {
            System.arraycopy(cacheEntries, m_count, m_cacheEntries, 0, count);
            m_count = count;
        } else {
            int cacheIndex = 0;
            int buildIndex = 0;

            // Two-pointer merge in which an equal id keeps the existing entry. For example, with
            // existing ids [1,3] and batch ids [2,3,4]: 2 is inserted before 3, the two 3s match,
            // and 4 is appended, giving [1,2,3,4].
            for (;;) {
                final CacheEntry cacheEntry = m_cacheEntries[cacheIndex];
                final CacheEntry buildEntry = cacheEntries[buildIndex];

                final int cacheId = cacheEntry.getId();
                final int buildId = buildEntry.getId();

                if (cacheId < buildId) {
                    ++cacheIndex;
                } else if (cacheId > buildId) {
                    // Shifts the tail right by one slot to open a place for buildEntry at
                    // cacheIndex.
                    System.arraycopy(
                        m_cacheEntries, cacheIndex,
                        m_cacheEntries, cacheIndex + 1,
                        m_count - cacheIndex
                    );

                    m_cacheEntries[cacheIndex]  = buildEntry;
                    ++cacheIndex;
                    ++buildIndex;
                    ++m_count;
                } else {
                    ++cacheIndex;
                    ++buildIndex;
                }

                if (cacheIndex == m_count) {
                    if (buildIndex < count) {
                        System.arraycopy(
                            cacheEntries, buildIndex,
                            m_cacheEntries, cacheIndex,
                            count - buildIndex
                        );
                    }

                    // Adds the batch entries copied after the end of the existing ones, or 0 if
                    // there were none left.
                    m_count += count - buildIndex;

                    break;
                } else if (buildIndex == count) {
                    // The batch is used up, so the remaining existing entries stay where they are.
                    break;
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    public final CacheEntry getEntry(int i) {
        // An index at or beyond the count gives null rather than throwing.
        if (i < m_count) {
            return m_cacheEntries[i];
        } else {
            return null;
        }
    }

    //--------------------------------------------------------------------------

    public void flush() {
        for (int i = 0; i < m_count; ++i) {
            if (!m_leaveEntriesIntact) {
                m_cacheEntries[i].flush();
            }

            // Slots are cleared even when the entries are left intact, so this descriptor holds no
            // references after a flush.
            m_cacheEntries[i] = null;
        }

        m_count = 0;
    }

}
