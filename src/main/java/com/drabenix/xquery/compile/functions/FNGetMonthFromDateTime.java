/*
 * Folds get-month-from-dateTime at compile time: a constant dateTime argument is replaced by an
 * integer literal holding its month, the shared empty sequence maps to itself, and any other
 * argument returns null. simplify declares TLException, which callers must handle. One stateless
 * instance is shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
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

public class FNGetMonthFromDateTime implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-month-from-dateTime"));

    private static final FNGetMonthFromDateTime INSTANCE = new FNGetMonthFromDateTime();

    public static FNGetMonthFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private FNGetMonthFromDateTime()
    {
    }

    public Sequence simplify(ArgumentList args) throws TLException
    {
        assert (args.getCount() == 1) :
            "FNGetMinutesFromDateTime::simplify: arguments count is not 1.";

        Sequence arg = args.argumentAt(0);

        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }

        assert (arg.getCount() == 1) :
            "FNGetMonthFromDateTime::simplify: argument count is not 1.";

        if (arg.isStatic())
        {
            // The casts rely on a static argument being a LiteralExpression over an XSDateTime;
            // any other value throws ClassCastException.
            XSDateTime dateTime = (XSDateTime)((LiteralExpression)arg).getValue();
            XSInteger output = new XSInteger();
            // The month is written into output, so a dateTime in the twelfth month folds to the
            // literal 12.
            dateTime.getMonth(output);

            return (new LiteralExpression(output));
        }

        return (null);
    }
}
