/*
 * Checks scoped prefix bindings in PrefixMapping: lookup by depth, the system mapping below all
 * scopes, unwinding and reverse resolution from a URI to a prefix.
 */
package com.drabenix.xml.parser;

import com.drabenix.util.CharString;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Scoped prefix bindings.
 */
class PrefixMappingTest
{
    private static final CharString P = new CharString("p");

    @Test
    void scopesBindingsByDepth()
    {
        final PrefixMapping mapping = new PrefixMapping();
        // The system binding lies below every depth and survives any unwind.
        mapping.addSystemMapping(P, new CharString("urn:system"));
        mapping.put(null, P, new CharString("urn:one"), 1);
        mapping.put(null, P, new CharString("urn:two"), 3);
        // Depth 2 sees the binding made at depth 1 but not the one at depth 3.
        assertEquals("urn:one", mapping.get(null, P, 2).toString());
        // Without a depth the innermost binding wins.
        assertEquals("urn:two", mapping.get(P).toString());
        assertEquals("urn:system", mapping.get(null, P, -1).toString());
        // Unwinding to depth 1 drops the bindings at depth 1 and deeper, so only the system
        // binding is left.
        mapping.unwind(null, 1);
        assertEquals("urn:system", mapping.get(P).toString());
        mapping.unwind(null, -1);
        assertEquals("urn:system", mapping.get(P).toString());
    }

    @Test
    void resolvesReverseOnlyToVisiblePrefixes()
    {
        final PrefixMapping mapping = new PrefixMapping();
        mapping.put(null, P, new CharString("urn:a"), 0);
        // A null prefix binds the default namespace.
        mapping.put(null, null, new CharString("urn:d"), 0);
        assertEquals("p", mapping.resolveReverse(new CharString("urn:a"), false).toString());
        assertEquals("", mapping.resolveReverse(new CharString("urn:d"), true).toString());
        // The default namespace resolves, to "", only when a default is allowed.
        assertNull(mapping.resolveReverse(new CharString("urn:d"), false));
        mapping.put(null, P, new CharString("urn:b"), 1);
        // After p is rebound at depth 1, urn:a has no visible prefix left.
        assertNull(mapping.resolveReverse(new CharString("urn:a"), false));
        // A generated prefix gives urn:a a visible prefix again.
        final CharString generated = (CharString) mapping.addGenerated(null, new CharString("urn:a"), 1);
        assertEquals("urn:a", mapping.get(generated).toString());
    }
}
