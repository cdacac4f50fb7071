package com.drabenix.xquery.common;

import com.drabenix.util.CharString;

/**
 * Readable names of the node test codes a step reports (Step.getNodeTest()): 2 name test,
 * 3 comment, 4 node, 5 processing instruction, 6 text, 8 primary expression, 9 document,
 * 10 element, 11 attribute.
 */
public final class NodeTest
{
    /**
     * Indexed by node test code. Codes 0, 1 and 7 are not in the class comment: 0 and 1 read
     * node() and 7 reads binary(). NodeKind uses entry 0 as its fallback.
     */
    public static final CharString[] NAMES =
    {
        new CharString("node()"),
        new CharString("node()"),
        new CharString("name"),
        new CharString("comment()"),
        new CharString("node()"),
        new CharString("processing-instruction()"),
        new CharString("text()"),
        new CharString("binary()"),
        new CharString("expression"),
        new CharString("document-node()"),
        new CharString("element()"),
        new CharString("attribute()")
    };

    private NodeTest()
    {
    }
}
