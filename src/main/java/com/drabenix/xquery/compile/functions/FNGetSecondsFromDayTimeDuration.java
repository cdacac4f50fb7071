/*
 * Folds get-seconds-from-dayTimeDuration at compile time, replacing a constant duration argument
 * with a decimal literal filled in by XSDuration.getSeconds. It returns the empty sequence for a
 * zero-length argument, and null when there is no argument or the argument is not static. One
 * stateless instance is shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetSecondsFromDayTimeDuration implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-seconds-from-dayTimeDuration"));

    private static final FNGetSecondsFromDayTimeDuration INSTANCE =
            new FNGetSecondsFromDayTimeDuration();

    public static FNGetSecondsFromDayTimeDuration getInstance()
    {
        return INSTANCE;
    }

    private FNGetSecondsFromDayTimeDuration()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        if (args.getCount() > 0)
        {
            Sequence arg = args.argumentAt(0);

            if (arg.getCount() == 0)
            {
                return (Expression.EMPTY);
            }

            if (arg.isStatic())
            {
                // The casts assume a static argument is a LiteralExpression over an XSDuration; a
                // seconds part of 3.25 folds to the decimal 3.25.
                XSDuration duration = (XSDuration)((LiteralExpression)arg).getValue();
                XSDecimal output = new XSDecimal();
                duration.getSeconds(output);

                return (new LiteralExpression(output));
            }
        }

        return (null);
    }
}
