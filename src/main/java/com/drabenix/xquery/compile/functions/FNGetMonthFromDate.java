/*
 * Folds get-month-from-date at compile time by reading the month of a constant xs:date into a new
 * integer literal. A non-constant argument returns null, so no result is built here. A single
 * stateless instance serves all calls through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetMonthFromDate implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-month-from-date"));

    private static final FNGetMonthFromDate INSTANCE = new FNGetMonthFromDate();

    public static FNGetMonthFromDate getInstance()
    {
        return INSTANCE;
    }

    private FNGetMonthFromDate()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetMonthFromDate::simplify: arguments count != 1.";

        Sequence arg = args.argumentAt(0);

        // Matches only the shared Expression.EMPTY instance by identity and returns it unchanged
        // as the result.
        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }

        assert (arg.getCount() == 1) :
            "FNGetMonthFromDate::simplify: argument count != 1.";

        if (arg.isStatic())
        {
            XSDate date = (XSDate)((LiteralExpression)arg).getValue();
            // getMonth fills this fresh XSInteger, so a date in the third month folds to the
            // integer literal 3.
            XSInteger output = new XSInteger();
            date.getMonth(output);

            return (new LiteralExpression(output));
        }

        return (null);
    }
}
