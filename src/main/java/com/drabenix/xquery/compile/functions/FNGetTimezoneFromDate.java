/*
 * Handles get-timezone-from-date at compile time, but only the empty case is folded: simplify
 * returns Expression.EMPTY for the shared empty argument and null for any other argument, static
 * or not. One stateless instance is shared through getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetTimezoneFromDate implements Simplifier
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-timezone-from-date"));

    private static final FNGetTimezoneFromDate INSTANCE = new FNGetTimezoneFromDate();

    public static FNGetTimezoneFromDate getInstance()
    {
        return INSTANCE;
    }

    private FNGetTimezoneFromDate()
    {
    }

    public Sequence simplify(ArgumentList args)
    {
        assert (args.getCount() == 1) :
            "FNGetTimezoneFromDate::simplify: arguments count != 1.";

        Sequence arg = args.argumentAt(0);

        if (arg == Expression.EMPTY)
        {
            return (Expression.EMPTY);
        }

        // With assertions enabled, a non-empty argument must hold exactly one item; no value is
        // computed from it.
        assert (arg.getCount() == 1) :
            "FNGetTimezoneFromDate::simplify: argument count != 1.";

        return (null);
    }
}
