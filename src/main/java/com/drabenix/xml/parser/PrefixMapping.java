package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.ReverseNamespaceResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Scoped prefix to namespace URI bindings. Each binding has the depth of the scope that declared
 * it: -1 for global bindings (a prolog's), {@link #SYSTEM_DEPTH} for the built-in ones, 0 and more
 * for element scopes. A lookup at a depth sees the bindings declared at that depth or above, the
 * latest binding of a prefix hiding earlier ones; unwinding to a depth drops the bindings declared
 * at it and below. A null prefix stands for the default namespace.
 */
public class PrefixMapping implements ReverseNamespaceResolver
{
    /**
     * The depth of the built-in bindings, which no unwind removes.
     */
    private static final int SYSTEM_DEPTH = -2;

    private static final String GENERATED_PREFIX = "ns";
    private static final CharArrayReference XML_PREFIX = new CharString("xml");
    private static final CharArrayReference XML_URI = new CharString("http://www.w3.org/XML/1998/namespace");

    /**
     * Searched from the end, so a later binding of a prefix hides an earlier one.
     */
    private final List<MappedNamespace> m_mappings;  // In declaration order.
    private int m_generated;                         // Count of generated prefixes.

    public PrefixMapping()
    {
        m_mappings = new ArrayList<MappedNamespace>();
        addSystemMapping(XML_PREFIX, XML_URI);  // The xml prefix is always bound.
    }

    /**
     * Returns an independent copy of these bindings.
     */
    public PrefixMapping copy()
    {
        // The new object already holds the xml binding. It is cleared so the source's list, which
        // has its own, is not doubled. The list is new but its entries are shared.
        final PrefixMapping copy = new PrefixMapping();
        copy.m_mappings.clear();
        copy.m_mappings.addAll(m_mappings);
        // Carried over so the copy does not generate prefixes the original already handed out.
        copy.m_generated = m_generated;
        return copy;
    }

    /**
     * Adds a built-in binding.
     */
    public void addSystemMapping(CharArrayReference prefix, CharArrayReference uri)
    {
        m_mappings.add(new MappedNamespace(prefix, uri, SYSTEM_DEPTH, true));
    }

    /**
     * Adds a global binding.
     */
    public void addGlobalMapping(CharArrayReference prefix, CharArrayReference uri)
    {
        put(null, prefix, uri, -1);
    }

    /**
     * Binds a prefix at a depth.
     *
     * @param owner  The object maintaining the scope (informational).
     */
    public void put(Object owner, CharArrayReference prefix, CharArrayReference uri, int depth)
    {
        m_mappings.add(new MappedNamespace(prefix != null ? prefix.copy(false) : null,
                                           uri != null ? uri.copy(false) : null, depth, false));
    }

    public void put(CharArrayReference prefix, CharArrayReference uri, int depth)
    {
        put(null, prefix, uri, depth);
    }

    /**
     * Binds a newly made prefix to the URI at a depth and returns the prefix.
     */
    public CharArrayReference addGenerated(Object owner, CharArrayReference uri, int depth)
    {
        CharArrayReference prefix;
        // Tries ns0, ns1, ... and skips any prefix bound at any depth. The counter only grows, so
        // one mapping never offers the same prefix twice.
        do
            prefix = new CharString(GENERATED_PREFIX + m_generated++);
        while (getMapping(owner, prefix, Integer.MAX_VALUE) != null);
        put(owner, prefix, uri, depth);
        return prefix;
    }

    /**
     * Removes the latest binding of a prefix that is not built in.
     */
    public void remove(Object owner, CharArrayReference prefix)
    {
        // Latest first, ignoring depth; built-in bindings are never removed here.
        for (int i = m_mappings.size() - 1; i >= 0; i--)
            if (!m_mappings.get(i).m_isSystemMapped && equal(m_mappings.get(i).m_prefix, prefix))
             {
                m_mappings.remove(i);
                return;
             }
    }

    /**
     * Drops the bindings declared at the depth and deeper.
     */
    public void unwind(Object owner, int depth)
    {
        // unwind(0) keeps global (-1) and built-in (-2) bindings; unwind(-1) drops the global ones
        // too.
        for (int i = m_mappings.size() - 1; i >= 0; i--)
            if (m_mappings.get(i).m_depth >= depth)
                m_mappings.remove(i);
    }

    /**
     * Returns the binding of a prefix visible at a depth, or null.
     */
    public MappedNamespace getMapping(Object owner, CharArrayReference prefix, int depth)
    {
        for (int i = m_mappings.size() - 1; i >= 0; i--)
         {
            final MappedNamespace mapping = m_mappings.get(i);
            // Only bindings at the given depth or shallower count. Global and built-in ones are
            // visible from every depth 0 and up.
            if (mapping.m_depth <= depth && equal(mapping.m_prefix, prefix))
                return mapping;
         }
        return null;
    }

    public MappedNamespace getMapping(CharArrayReference prefix)
    {
        return getMapping(null, prefix, Integer.MAX_VALUE);
    }

    /**
     * Returns the URI a prefix is bound to at a depth, or null.
     */
    public CharArrayReference get(Object owner, CharArrayReference prefix, int depth)
    {
        final MappedNamespace mapping = getMapping(owner, prefix, depth);
        return mapping != null ? mapping.m_namespaceURI : null;
    }

    public CharArrayReference get(CharArrayReference prefix, int depth)
    {
        return get(null, prefix, depth);
    }

    public CharArrayReference get(CharArrayReference prefix)
    {
        return get(null, prefix, Integer.MAX_VALUE);
    }

    /**
     * Returns the URI a prefix is bound to in the innermost scope, or null.
     */
    public CharArrayReference resolve(CharArrayReference prefix)
    {
        return get(prefix);
    }

    /**
     * Returns the latest prefix bound to the URI and not hidden by a later binding; the
     * zero-length prefix if that is the default namespace and <code>allowDefault</code>; else null.
     */
    public CharArrayReference resolveReverse(CharArrayReference uri, boolean allowDefault)
    {
        if (uri == null)
            return null;
        for (int i = m_mappings.size() - 1; i >= 0; i--)
         {
            final MappedNamespace mapping = m_mappings.get(i);
            // Skip bindings to other URIs, and ones whose prefix was rebound later, since that
            // prefix no longer means this URI.
            if (!equal(mapping.m_namespaceURI, uri) || getMapping(mapping.m_prefix) != mapping)
                continue;
            if (mapping.m_prefix == null || mapping.m_prefix.length() == 0)
             {
                // Without allowDefault the search goes on for a named prefix. With xmlns="u"
                // declared after xmlns:a="u", it returns "a".
                if (allowDefault)
                    return CharArrayReference.NULL_REFERENCE;
             }
            else return mapping.m_prefix;
         }
        return null;
    }

    /**
     * Iterates over the bindings, latest first.
     */
    public Iterator<MappedNamespace> iterator()
    {
        // A snapshot: changes made while iterating do not affect it.
        final List<MappedNamespace> list = new ArrayList<MappedNamespace>(m_mappings);
        Collections.reverse(list);
        return list.iterator();
    }

    private static boolean equal(CharArrayReference a, CharArrayReference b)
    {
        // Null and zero-length both stand for the default namespace and are equal.
        if (a == null || a.length() == 0)
            return b == null || b.length() == 0;
        return b != null && a.length() == b.length() && a.toString().equals(b.toString());
    }
}
