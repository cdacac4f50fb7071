package com.drabenix.util.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size: adding to a full cache drops the least recently used entry (read or
 * written last the longest time ago). Single operations are synchronized; iteration must hold
 * the cache's lock.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */
public class LRUCache<K, V>
{
    private final LinkedHashMap<K, V> m_map;

    /**
     * @param capacity the most entries kept.
     */
    public LRUCache(final int capacity)
    {
        assert capacity > 0 : "LRUCache::LRUCache(): capacity is not positive.";
        // The true orders entries by access rather than insertion, so get counts as a use. 16 and
        // 0.75 are the usual HashMap defaults.
        m_map = new LinkedHashMap<K, V>(16, 0.75f, true)
        {
            // Needed because LinkedHashMap is Serializable.
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                // Runs after each insertion, so there are never more than capacity entries. With
                // capacity 2, a third new key drops the eldest; replacing an existing key drops
                // nothing.
                return size() > capacity;
            }
        };
    }

    /**
     * @return the value of the key, now the most recently used, or null.
     */
    public synchronized V get(K key)
    {
        // With access order, get reorders the map, so it needs the lock like the writes.
        return m_map.get(key);
    }

    /**
     * Adds or replaces the value of a key.
     *
     * @return the value it replaced, or null.
     */
    public synchronized V put(K key, V value)
    {
        return m_map.put(key, value);
    }

    /**
     * Adds or replaces the value of a key.
     */
    public synchronized void add(K key, V value)
    {
        m_map.put(key, value);
    }

    /**
     * @return the value removed, or null.
     */
    public synchronized V remove(K key)
    {
        return m_map.remove(key);
    }

    public synchronized void clear()
    {
        m_map.clear();
    }

    /**
     * @return the values, the least recently used first; the iterator can remove them.
     */
    public Iterator<V> iterator()
    {
        // Not synchronized: callers hold the cache's lock while iterating. A get during iteration
        // reorders the map and throws ConcurrentModificationException.
        return m_map.values().iterator();
    }
}
