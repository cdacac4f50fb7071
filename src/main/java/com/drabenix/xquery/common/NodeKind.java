package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSString;

/**
 * Names of the node kinds, indexed by node type (1 element, 2 attribute, 3 text, 4 CDATA,
 * 7 processing instruction, 8 comment, 9 document, 10 declaration, 13 namespace, 18 binary,
 * 19 white space).
 */
public final class NodeKind
{
    public static final CharArrayReference ELEMENT = new CharString("element");
    public static final CharArrayReference ATTRIBUTE = new CharString("attribute");
    public static final CharArrayReference TEXT = new CharString("text");
    public static final CharArrayReference CDATA = new CharString("cdata");
    public static final CharArrayReference PROCESSING_INSTRUCTION = new CharString("processing-instruction");
    public static final CharArrayReference COMMENT = new CharString("comment");
    public static final CharArrayReference DOCUMENT_NODE = new CharString("document");
    public static final CharArrayReference DECLARATION = new CharString("declaration");
    public static final CharArrayReference NAMESPACE = new CharString("namespace");
    public static final CharArrayReference BINARY = new CharString("binary");
    public static final CharArrayReference WHITE_SPACE = new CharString("white-space");

    /** The data model kind of each node type (fn:node-kind); null where no node has that type. */
    private static final CharArrayReference[] KINDS = new CharArrayReference[20];

    /** The kind test of each node type as written in a sequence type, e.g. document-node(). */
    private static final CharArrayReference[] LITERALS = new CharArrayReference[20];

    /**
     * Node types with no kind, such as 5, 6, 11, 12 and 14 to 17, stay null in both arrays.
     */
    static
    {
        KINDS[1] = ELEMENT;
        KINDS[2] = ATTRIBUTE;
        KINDS[3] = TEXT;
        KINDS[4] = CDATA;
        KINDS[7] = PROCESSING_INSTRUCTION;
        KINDS[8] = COMMENT;
        KINDS[9] = DOCUMENT_NODE;
        KINDS[10] = DECLARATION;
        KINDS[13] = NAMESPACE;
        KINDS[18] = BINARY;
        KINDS[19] = WHITE_SPACE;

        // LITERALS starts as a copy of KINDS, so only the entries that differ are set below.
        System.arraycopy(KINDS, 0, LITERALS, 0, KINDS.length);
        // A CDATA node is matched by the text kind test.
        LITERALS[4] = TEXT;
        // Kind tests use document-node and namespace-node, not the plain kind names.
        LITERALS[9] = new CharString("document-node");
        LITERALS[13] = new CharString("namespace-node");
    }

    private NodeKind()
    {
    }

    /**
     * Attaches the kind of the node type to the string, or empties it for an unknown type.
     */
    public static void attach(int nodeType, XSString target)
    {
        assert target != null : "NodeKind::attach(): target is null.";
        // A negative type, a type of 20 or above, or a null slot all count as unknown.
        final CharArrayReference kind = (nodeType >= 0 && nodeType < KINDS.length) ? KINDS[nodeType] : null;
        if (kind != null)
            target.attach(kind);
        else
            target.makeEmpty();
    }

    /**
     * Returns the kind test keyword of the node type, "node" for any other type.
     */
    public static CharArrayReference getLiteralForm(int nodeType)
    {
        final CharArrayReference literal = (nodeType >= 0 && nodeType < LITERALS.length) ? LITERALS[nodeType] : null;
        // Entry 0 is "node()", the fallback for every unknown type.
        return literal != null ? literal : NodeTest.NAMES[0];
    }
}
