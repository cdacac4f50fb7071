/*
 * Folds get-months-from-yearMonthDuration at compile time, replacing a constant duration argument
 * with an integer literal filled in by XSDuration.getMonths. An empty argument folds to the empty
 * sequence and everything else returns null. One stateless instance is shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMonthsFromYearMonthDuration implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-months-from-yearMonthDuration"));

    private static final FNGetMonthsFromYearMonthDuration INSTANCE =
            new FNGetMonthsFromYearMonthDuration();

    public static FNGetMonthsFromYearMonthDuration getInstance()
    {
        return INSTANCE;
    }

    private FNGetMonthsFromYearMonthDuration()
    {
    }

    public Sequence simplify(ArgumentList args) throws TLException
    {
        // A call with no arguments skips folding and returns null.
        if (args.getCount() > 0)
        {
            Sequence arg = args.argumentAt(0);

            // This checks length rather than identity, so any zero-length sequence folds to
            // Expression.EMPTY.
            if (arg.getCount() == 0)
            {
                return (Expression.EMPTY);
            }

            if (arg.isStatic())
            {
                XSDuration duration = (XSDuration)((LiteralExpression)arg).getValue();
                // getMonths fills this new XSInteger, which keeps the shared instance free of
                // per-call state.
                XSInteger output = new XSInteger();
                duration.getMonths(output);

                return (new LiteralExpression(output));
            }
        }

        return (null);
    }
}
