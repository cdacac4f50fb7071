/*
 * Checks eviction in a two-entry cache: reading "a" makes it recently used, so adding "c" drops
 * "b" while "a" and "c" remain.
 */
package com.drabenix.util.cache;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LRUCacheTest
{
    @Test
    void fullCacheDropsLeastRecentlyUsed()
    {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        assertEquals(1, cache.get("a"));
        cache.add("c", 3);
        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));
    }
}
