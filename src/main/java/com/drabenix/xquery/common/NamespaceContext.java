package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Reserved prefixes of namespace declarations.
 */
public final class NamespaceContext
{
    /** The prefix of namespace declaration attributes. */
    public static final CharArrayReference XMLNS = new CharString("xmlns");

    /**
     * Not instantiable; the class only holds the reserved prefix constant.
     */
    private NamespaceContext()
    {
    }
}
