package com.drabenix.xquery.language;

/**
 * Defines the different type of {@link Expression expressions}. 
 */
public interface Types
{
    /** The object type that all other types extend. */
    public static final int OBJECT = 0;
    /** The numeric type of an {@link Expression}. */
    public static final int NUMERIC = 1;
    /** The string type of an {@link Expression}. */
    public static final int STRING = 2;
    /** The boolean type of an {@link Expression}. */
    public static final int BOOLEAN = 3;
    /** The node-set type of an {@link Expression}. */
    public static final int NODE_SET = 4;
    /**
     * FOR and LET have no entry in NAMES, which stops at index 4, so looking up their names there
     * would run past the end of the array.
     */
    public static final int FOR = 5;
    public static final int LET = 6;


    /** String names of the different values. */
    static final String[] NAMES = 
    {
        "object",
        "number",
        "string",
        "boolean",
        "node-set",
    };
}
