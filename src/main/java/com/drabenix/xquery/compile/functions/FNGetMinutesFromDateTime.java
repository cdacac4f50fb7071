/*
 * Folds get-minutes-from-dateTime at compile time by reading the minute field of a constant
 * dateTime into a new integer literal. The class is a stateless singleton reached through
 * getInstance, so one instance serves every call site.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMinutesFromDateTime implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-minutes-from-dateTime"));

    private static final FNGetMinutesFromDateTime INSTANCE = new FNGetMinutesFromDateTime();

    public static FNGetMinutesFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private FNGetMinutesFromDateTime()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetMinutesFromDateTime::simplify: arguments count is not 1.";

        Sequence arg = args.argumentAt(0);
        // Empty is detected by identity with the shared Expression.EMPTY object, and that same
        // object is returned as the result.
        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }

        assert (arg.getCount() == 1) :
            "FNGetMinutesFromDateTime::simplify: argument count is not 1.";
        if (arg.isStatic())
        {
            XSDateTime dateTime = (XSDateTime)((LiteralExpression)arg).getValue();
            // getMinute writes into a caller-supplied XSInteger, so a fresh one is made on each
            // call; a dateTime whose minute field is 30 folds to the integer literal 30.
            XSInteger output = new XSInteger();
            dateTime.getMinute(output);
            return (new LiteralExpression(output));
        }

        return (null);
    }
}
