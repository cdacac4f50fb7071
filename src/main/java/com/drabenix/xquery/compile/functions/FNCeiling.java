/*
 * Folds fn:ceiling at compile time where it can, and returns null when the argument is neither the
 * empty expression, integer-typed nor static.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNCeiling
    implements Simplifier
{
    // Constants:

    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("ceiling"));


    // attributes:

    private static final FNCeiling INSTANCE = new FNCeiling();


    /**
     * Accessor method.  Retrieves an instance of this function.
     *
     * @return the only instance of this function.
     */
    public static FNCeiling getInstance()
    {
        return INSTANCE;
    }

    /**
     * Simplifies the program according to the parameter passed in.
     *
     * @param args arguments to the function
     */
    public final Sequence simplify(final ArgumentList args)
        throws TLException
    {
        assert args != null : "FNCeiling::simplify(): arguments is null.";

        Sequence result;
        final Sequence arg = args.argumentAt(0);

        // The test against EMPTY is by reference, so only that shared instance takes the first
        // branch. An argument whose item type matches xs:integer comes back unchanged, static or
        // not, since its ceiling equals itself.
        if (arg == Expression.EMPTY)
            result = Expression.EMPTY;
        else if (arg.getSequenceType().getItemType().matches(BaseAtomicType.XS_INTEGER, true))
            result = arg;
        else if (arg.isStatic()) {
            // A static non-integer argument is taken to be a LiteralExpression, and its ceiling is
            // built directly from the typed value.
            final LiteralExpression lex = (LiteralExpression) arg;
            final TypedValue val = lex.getValue();
            result = new LiteralExpression(Numerics.ceiling(val));
        } else
            result = null;
        
        // Null means no simplified form was produced.
        return result;
    }
}
