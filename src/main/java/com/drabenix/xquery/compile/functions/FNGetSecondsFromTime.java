/*
 * Folds get-seconds-from-time at compile time: a constant xs:time argument becomes a decimal
 * literal holding its seconds, the shared empty sequence maps to itself, and any other argument
 * returns null. One stateless instance is shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetSecondsFromTime implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-seconds-from-time"));

    private static final FNGetSecondsFromTime INSTANCE = new FNGetSecondsFromTime();

    public static FNGetSecondsFromTime getInstance()
    {
        return INSTANCE;
    }

    private FNGetSecondsFromTime()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetMinutesFromTime::simplify: arguments count is not 1.";
        Sequence arg = args.argumentAt(0);
        // Only the shared EMPTY object is caught here, by identity.
        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }
        assert (arg.getCount() == 1) :
            "FNGetMinutesFromTime::simplify: argument count is not 1.";
        if (arg.isStatic())
        {
            XSTime time = (XSTime)((LiteralExpression)arg).getValue();
            // getSecond fills a fresh XSDecimal, so a time with 7.5 seconds folds to the literal
            // 7.5 and nothing is kept between calls.
            XSDecimal output = new XSDecimal();
            time.getSecond(output);
            return (new LiteralExpression(output));
        }
        return (null);
    }
}
