/*
 * Numbers the categories a token can fall into, 0 to 13, and names each one in an array indexed by
 * that number.
 */
package com.drabenix.xquery.language;

/**
 * Constants for token categories.
 */
public class XQueryTokenCategories {

    /**
     * Each value is the previous plus one, so inserting a line shifts every later number, and
     * CATEGORY_NAMES needs a name at the same position or later names go off by one.
     */
    static public final int CAT_WHITESPACE = 0;
    static public final int CAT_MARKUP = CAT_WHITESPACE + 1;
    static public final int CAT_CONTENT = CAT_MARKUP + 1;
    static public final int CAT_AXIS = CAT_CONTENT + 1;
    static public final int CAT_KEYWORD = CAT_AXIS + 1;
    static public final int CAT_OPERATOR = CAT_KEYWORD + 1;
    static public final int CAT_TYPETEST = CAT_OPERATOR + 1;
    static public final int CAT_IDENTIFIER = CAT_TYPETEST + 1;
    static public final int CAT_CONTROL = CAT_IDENTIFIER + 1;
    static public final int CAT_PRAGMA = CAT_CONTROL + 1;
    static public final int CAT_STRINGLIT = CAT_PRAGMA + 1;
    static public final int CAT_VARIABLE = CAT_STRINGLIT + 1;
    static public final int CAT_NUMERIC = CAT_VARIABLE + 1;
    static public final int CAT_ERROR = CAT_NUMERIC + 1;

    /**
     * Indexed by the CAT_ values: CAT_KEYWORD is 4 and element 4 is "keyword"; with CAT_ERROR at
     * 13, the 14 entries cover every category.
     */
    static public final String CATEGORY_NAMES[] = {
        "whitespace",
        "markup",
        "content",
        "axis",
        "keyword",
        "operator",
        "type-test",
        "identifier",
        "control",
        "pragma",
        "string-literal",
        "variable",
        "numeric",
        "error"
    };

}
