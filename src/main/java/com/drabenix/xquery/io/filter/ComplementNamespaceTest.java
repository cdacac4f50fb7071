/*
 * Matches any namespace outside a parsed exclusion set, optionally narrowed to one local name; the
 * type annotation is not consulted.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xquery.compile.ComplementNamespace;

import java.util.Set;

/**
 * Accepts names whose namespace URI is not in a set of excluded namespaces,
 * optionally also requiring a specific local name.
 */
final class ComplementNamespaceTest implements FilterTest {
    private final Set<CharArrayReference> m_avoid;
    private final CharArrayReference m_localName;
    
    ComplementNamespaceTest (final QName qname) {
        m_avoid = ComplementNamespace.parse(qname.getNamespaceURI());
        // A wildcard local name is stored as null, which accepts and equals treat as any local
        // name.
        m_localName = qname.isAnyLocalName()
            ? null
            : qname.getLocalName();
    }

    public boolean accepts (QName name, TypeAnnotation annotation) {
        final boolean accept;

        if (m_localName == null) {
            accept = !m_avoid.contains(name.getNamespaceURI());
        }
        else {
            // With excluded set {A} and local name x, x in namespace B is accepted, while x in A
            // or y in B is rejected.
            accept = m_localName.equals(name.getLocalName()) && !m_avoid.contains(name.getNamespaceURI());
        }

        return accept;
    }

    public boolean equals(FilterTest rhs) {
        boolean equals = false;

        if (rhs instanceof ComplementNamespaceTest) {
            ComplementNamespaceTest test = (ComplementNamespaceTest) rhs;
            CharArrayReference rhsLocalName = test.m_localName;

            // Local names match when both are null or both are equal, and the exclusion sets must
            // be equal as sets.
            equals = (m_localName == null ? rhsLocalName == null : (rhsLocalName != null && rhsLocalName.equals(m_localName)))
                && m_avoid.equals(test.m_avoid);
        }

        return equals;
    }
}
