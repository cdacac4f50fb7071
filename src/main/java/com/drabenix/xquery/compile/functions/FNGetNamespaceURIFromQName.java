/*
 * Folds get-namespace-uri-from-QName at compile time: a constant QName argument becomes a string
 * literal holding its namespace URI, and an empty argument becomes the empty sequence. simplify is
 * final, and one stateless instance serves every call through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetNamespaceURIFromQName implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-namespace-uri-from-QName"));

    private static final FNGetNamespaceURIFromQName INSTANCE = new FNGetNamespaceURIFromQName();

    public static FNGetNamespaceURIFromQName getInstance()
    {
        return INSTANCE;
    }

    private FNGetNamespaceURIFromQName()
    {
    }

    public final Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetNamespaceURIFromQName::simplify: arguments count != 1.";

        Sequence arg = args.argumentAt(0);

        // An empty argument yields the empty sequence rather than an empty string.
        if (arg.getCount() == 0)
        {
            return (Expression.EMPTY);
        }
        assert (arg.getCount() == 1) :
            "FNGetNamespaceURIFromQName::simplify: argument count != 1.";

        // Only a static argument is folded, and it must be a LiteralExpression over an XSQName or
        // the casts throw; any other argument returns null.
        if (arg.isStatic())
        {
            XSQName qname = (XSQName)((LiteralExpression)arg).getValue();
            return (new LiteralExpression(new XSString(qname.getNamespaceURI())));
        }

        return (null);
    }
}
