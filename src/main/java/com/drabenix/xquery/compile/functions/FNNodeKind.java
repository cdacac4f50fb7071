/*
 * Keeps a table of kind names for fn:node-kind, indexed by node-type code. simplify never folds,
 * so the call is always evaluated later. The static block fills NAMES before the singleton is
 * created, because static initializers run in source order.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNNodeKind implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("node-kind"));

    // Kind names indexed by node type.
    private static final LiteralExpression NAMES [] = new LiteralExpression [NodeTypes.NAMES.length];
    /**
     * The array is sized by NodeTypes.NAMES, but only seven slots are filled; any other code maps
     * to null. For example, index 2 gives "attribute" and index 9 gives "document".
     */
    static
    {
        NAMES [9] = new LiteralExpression (new XSString ("document"));
        NAMES [1] = new LiteralExpression (new XSString ("element"));
        NAMES [2] = new LiteralExpression (new XSString ("attribute"));
        NAMES [3] = new LiteralExpression (new XSString ("text"));
        NAMES [13] = new LiteralExpression (new XSString ("namespace"));
        NAMES [7] = new LiteralExpression (new XSString ("processing-instruction"));
        NAMES [8] = new LiteralExpression (new XSString ("comment"));
    }

    /**
     * Declared after the static block, so NAMES is already filled when the instance is created.
     */
    private static final FNNodeKind INSTANCE = new FNNodeKind ();

    public static FNNodeKind getInstance ()
    {
        return INSTANCE;
    }

    private FNNodeKind ()
    {
    }

    public final Sequence simplify (ArgumentList arguments)
    {
        assert arguments.getCount () == 1 : "FNNodeKind::simplify: arguments count != 1.";

        // Every call returns null; no compile-time result is ever produced.
        return null;
    }
}
