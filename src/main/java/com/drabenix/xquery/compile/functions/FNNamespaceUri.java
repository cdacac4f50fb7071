/*
 * Folds fn:namespace-uri at compile time from the node name in a static argument's kind test. An
 * empty argument, or a kind test with no name, gives the zero-length string; a fixed namespace
 * gives its URI as a string literal. Otherwise the method returns null and evaluation waits for
 * run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.functions.Simplifier;

public class FNNamespaceUri implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("namespace-uri"));
    private static final FNNamespaceUri INSTANCE = new FNNamespaceUri ();

    public static FNNamespaceUri getInstance ()
    {
        return INSTANCE;
    }

    private FNNamespaceUri ()
    {
    }

    public final Sequence simplify (ArgumentList arguments)
    {
        assert arguments.getCount () == 1 : "FNNamespaceUri::simplify: arguments count != 1.";

        Sequence arg = arguments.argumentAt (0);
        if (arg.getCount () == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;
        else if (arg.isStatic ())
        {
            // The static argument's item type is cast to KindTest; a null node name means the kind
            // has no name.
            QName argName = ((KindTest)arg.getSequenceType ().getItemType ()).getNodeName ();
            if (argName == null)
                return LiteralExpression.ZERO_LENGTH_STRING;
            else if (! argName.isAnyNamespace ())
                return new LiteralExpression (new XSString (argName.getNamespaceURI ()));
        }
        return null;
    }
}
