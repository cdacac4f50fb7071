/*
 * Folds get-seconds-from-dateTime at compile time, turning a constant dateTime argument into a
 * decimal literal rather than the integer used by the minute and month simplifiers. The shared
 * empty sequence maps to itself, any other argument returns null, and simplify declares
 * TLException. One stateless instance is shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetSecondsFromDateTime implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-seconds-from-dateTime"));

    private static final FNGetSecondsFromDateTime INSTANCE = new FNGetSecondsFromDateTime();

    public static FNGetSecondsFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private FNGetSecondsFromDateTime()
    {
    }

    public Sequence simplify(ArgumentList args) throws TLException
    {
        assert (args.getCount() == 1) :
            "FNGetSecondsFromDateTime::simplify: arguments count != 1.";

        Sequence arg = args.argumentAt(0);
        // This is an identity check against Expression.EMPTY, so a different zero-length sequence
        // reaches the assertion instead.
        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }

        assert (arg.getCount() == 1) :
            "FNGetSecondsFromDateTime::simplify: argument count != 1.";

        if (arg.isStatic())
        {
            XSDateTime dateTime = (XSDateTime)((LiteralExpression)arg).getValue();
            // Seconds go into an XSDecimal, so a dateTime with 12.5 seconds folds to the decimal
            // literal 12.5.
            XSDecimal output = new XSDecimal();
            dateTime.getSecond(output);

            return (new LiteralExpression(output));
        }

        return (null);
    }
}
