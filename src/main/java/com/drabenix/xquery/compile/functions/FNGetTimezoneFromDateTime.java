/*
 * Handles get-timezone-from-dateTime at compile time by folding only an empty argument: the shared
 * Expression.EMPTY maps to itself, and every other argument, even a static one, returns null. A
 * single stateless instance is reached through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetTimezoneFromDateTime implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-timezone-from-dateTime"));

    private static final FNGetTimezoneFromDateTime INSTANCE = new FNGetTimezoneFromDateTime();

    public static FNGetTimezoneFromDateTime getInstance()
    {
        return INSTANCE;
    }

    private FNGetTimezoneFromDateTime()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetTimezoneFromDateTime::simplify: arguments count != 1.";

        Sequence arg = args.argumentAt(0);

        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }

        // With assertions enabled, a non-empty argument must hold exactly one item; nothing is
        // read from it before null is returned.
        assert (arg.getCount() == 1) :
            "FNGetTimezoneFromDateTime::simplify: argument count != 1.";

        return (null);
    }

}
