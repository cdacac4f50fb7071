/*
 * Keeps URLs in order, with position 1 as the first entry; supports insertion by position, lookup
 * by equals and removal of the first equal entry.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class URLPrioritizedList {
    private final List<CharArrayReference> m_urls = new ArrayList<CharArrayReference>();
    
    public void addURL(final CharArrayReference url) {
        m_urls.add(url);
    }
    
    /**
     * priority is a 1-based position: in [a, b, c], priority 2 inserts at index 1 and gives [a, x,
     * b, c], and any priority above the size appends. A priority below 1 gives ArrayList a
     * negative index, which throws.
     */
    public void addURL(final CharArrayReference url, final int priority) {
        if (priority <= m_urls.size()) m_urls.add(priority - 1, url);
        else m_urls.add(url);
    }
    
    public final Iterator<CharArrayReference> iterator() {
        return m_urls.iterator();
    }
    
    /**
     * Returns the 1-based position of the first equal entry, or -1 if there is none.
     */
    public final int contains(final CharArrayReference url) {
        int i = 0;
        for (final Iterator<CharArrayReference> it = m_urls.iterator(); it.hasNext();) {
            ++i;
            if (it.next().equals(url)) return i;
        }
        return -1;
    }
    
    public final boolean remove(final CharArrayReference url) {
        final int size = m_urls.size();
        for (int i = 0; i < size; ++i) {
            if (m_urls.get(i).equals(url)) {
                m_urls.remove(i);
                return true;
            }
        }
        return false;
    }

    public final boolean isEmpty() {
        return m_urls.isEmpty();
    }
    
    /**
     * The live list is returned, so changes made through it change this object.
     */
    public final List<CharArrayReference> getURLList() {
        return m_urls;
    }
}
