/*
 * Folds the get-local-name-from-QName call at compile time: when its single argument is a constant
 * QName, simplify replaces the call with a string literal holding the QName's local part. One
 * shared instance, reached through getInstance, serves every call, and it keeps no per-call state.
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

public class FNGetLocalNameFromQName implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-local-name-from-QName"));

    private static final FNGetLocalNameFromQName INSTANCE = new FNGetLocalNameFromQName();

    public static FNGetLocalNameFromQName getInstance()
    {
        return INSTANCE;
    }

    private FNGetLocalNameFromQName()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetLocalNameFromQName::simplify: arguments count != 1.";

        Sequence arg = args.argumentAt(0);

        // A zero-length argument folds to the empty sequence, so the result is empty rather than
        // an empty string.
        if (arg.getCount() == 0)
        {
            return (Expression.EMPTY);
        }

        assert (arg.getCount() == 1) :
            "FNGetLocalNameFromQName::simplify: argument count != 1.";

        // A static argument is cast to a LiteralExpression holding an XSQName, so a QName with
        // local part item folds to the string literal item; any other argument returns null and no
        // result is built here.
        if (arg.isStatic())
        {
            XSQName qname = (XSQName)((LiteralExpression)arg).getValue();
            return (new LiteralExpression(new XSString(qname.getLocalName())));
        }

        return (null);
    }

}
