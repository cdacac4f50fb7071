package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * Options that change how XML text is read.
 */
public final class ParserOptions
{
    /**
     * Private table holding the option names; BUILT_IN_ENTITIES has no namespace.
     */
    private static final QNameTable OPTIONS = new QNameTable();

    /**
     * The set of entities known without a DTD: the XML ones, or {@link #HTML} for HTML's as well.
     */
    public static final QName BUILT_IN_ENTITIES = OPTIONS.get((String) null, "built-in-entities");

    /**
     * The value of {@link #BUILT_IN_ENTITIES} that selects HTML's entities.
     */
    public static final CharArrayReference HTML = new CharString("html");

    /**
     * Holds constants only; not to be instantiated.
     */
    private ParserOptions()
    {
    }
}
