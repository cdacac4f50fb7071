package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;

/**
 * One prefix to namespace URI binding of a {@link PrefixMapping}, with the depth of the scope
 * that declared it.
 */
public class MappedNamespace
{
    /**
     * Package-visible so PrefixMapping reads them directly.
     */
    final CharArrayReference m_prefix;
    final CharArrayReference m_namespaceURI;
    final int m_depth;
    final boolean m_isSystemMapped;

    public MappedNamespace(CharArrayReference prefix, CharArrayReference namespaceURI, int depth, boolean isSystemMapped)
    {
        m_prefix = prefix;
        m_namespaceURI = namespaceURI;
        m_depth = depth;
        m_isSystemMapped = isSystemMapped;
    }

    /**
     * Returns the prefix, or null for the default namespace.
     */
    public CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    public CharArrayReference getNamespaceURI()
    {
        return m_namespaceURI;
    }

    /**
     * True if the binding is not scoped to an element (declared in a prolog, or built in).
     */
    public boolean isGlobal()
    {
        // Also true for built-in bindings, whose depth is -2; global ones have -1.
        return m_depth < 0;
    }

    /**
     * True if the binding is one of the built-in ones.
     */
    public boolean isSystemMapped()
    {
        return m_isSystemMapped;
    }
}
