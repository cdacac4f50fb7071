/*
 * Folds get-minutes-from-dayTimeDuration at compile time, turning a constant duration argument
 * into an integer literal filled in by XSDuration.getMinutes. A single stateless instance is
 * shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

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

public class FNGetMinutesFromDayTimeDuration implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-minutes-from-dayTimeDuration"));

    private static final FNGetMinutesFromDayTimeDuration INSTANCE =
            new FNGetMinutesFromDayTimeDuration();

    public static FNGetMinutesFromDayTimeDuration getInstance()
    {
        return INSTANCE;
    }

    private FNGetMinutesFromDayTimeDuration()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        // With no arguments nothing is folded and null is returned; there is no assertion on the
        // argument count here.
        if (args.getCount() > 0)
        {
            Sequence arg = args.argumentAt(0);

            // Any zero-length argument, not only the shared EMPTY object, folds to the empty
            // sequence.
            if (arg.getCount() == 0)
            {
                return (Expression.EMPTY);
            }

            if (arg.isStatic())
            {
                XSDuration duration = (XSDuration)((LiteralExpression)arg).getValue();
                // The minute count is written into this fresh XSInteger rather than returned, so
                // nothing is kept between calls.
                XSInteger output = new XSInteger();
                duration.getMinutes(output);

                return (new LiteralExpression(output));
            }
        }

        return (null);
    }
}
