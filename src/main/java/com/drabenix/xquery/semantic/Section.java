/*
 * Fixed set of section kinds. Each one builds its display name once in its constructor, and
 * getName returns that same object on every call.
 */
package com.drabenix.xquery.semantic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Enumeration of possible section types.
 */
public enum Section
    {
    HEADER("Header"),
    FOOTER("Footer");

    private final CharArrayReference m_name;

    private Section(String name)
        {
        m_name = new CharString(name);
        }

    public final CharArrayReference getName()
        {
        return m_name;
        }
    }
