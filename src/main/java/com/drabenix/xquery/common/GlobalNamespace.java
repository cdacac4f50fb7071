package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.parser.MappedNamespace;

/**
 * A namespace binding of the prolog, not scoped to any element.
 */
public final class GlobalNamespace extends MappedNamespace
{
    /** Matches any namespace (the wildcard prefix "*"). */
    public static final GlobalNamespace ANY = new GlobalNamespace(new CharString("*"), new CharString("*"));

    public GlobalNamespace(CharArrayReference prefix, CharArrayReference namespaceURI)
    {
        // Prolog bindings are built through the MappedNamespace constructor with fixed scope
        // arguments.
        super(prefix, namespaceURI, -1, false);
    }

    @Override
    public String toString()
    {
        // Prints the URI alone. String.valueOf gives "null" when there is none.
        return String.valueOf(getNamespaceURI());
    }
}
