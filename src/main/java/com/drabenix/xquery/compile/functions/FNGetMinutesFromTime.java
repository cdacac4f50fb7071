/*
 * Folds get-minutes-from-time at compile time: a constant xs:time argument becomes an integer
 * literal holding its minute field, the shared empty sequence maps to itself, and any other
 * argument returns null. One shared stateless instance is reached through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMinutesFromTime implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-minutes-from-time"));

    private static final FNGetMinutesFromTime INSTANCE = new FNGetMinutesFromTime();

    public static FNGetMinutesFromTime getInstance()
    {
        return INSTANCE;
    }

    private FNGetMinutesFromTime()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        // Assertions run only when enabled; otherwise a wrong argument count reaches argumentAt
        // unchecked.
        assert (args.getCount() == 1) :
            "FNGetMinutesFromTime::simplify: arguments count is not 1.";
        Sequence arg = args.argumentAt(0);
        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }
        assert (arg.getCount() == 1) :
            "FNGetMinutesFromTime::simplify: argument count is not 1.";
        if (arg.isStatic())
        {
            // The casts assume a static argument is a LiteralExpression over an XSTime; a time
            // whose minute field is 5 folds to the literal 5.
            XSTime time = (XSTime)((LiteralExpression)arg).getValue();
            XSInteger output = new XSInteger();
            time.getMinute(output);
            return (new LiteralExpression(output));
        }
        return (null);
    }
}
