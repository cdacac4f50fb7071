/*
 * Folds fn:number at compile time: an empty argument gives NaN, and a static non-node value is
 * cast to xs:double, with NaN when the cast fails. In other cases the argument is marked for
 * fn:data, so nodes are atomized later, and null keeps the call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.functions.Simplifier;

public class FNNumber implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("number"));
    private static final FNNumber INSTANCE = new FNNumber ();

    public static FNNumber getInstance ()
    {
        return INSTANCE;
    }

    private FNNumber ()
    {
    }

    public Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert arguments.getCount () == 1 : "FNNumber::simplify(): arguments count != 1.";

        Sequence arg = arguments.argumentAt (0);
        // An empty sequence gives NaN rather than the empty sequence.
        if (arg.getCount () == 0)
            return LiteralExpression.DOUBLE_NAN;
        else
        {
            assert arg.getCount () == 1 : "FNNumber::simplify(): argument count != 1.";

            // Nodes are never folded, because they must be atomized first, so static node
            // arguments take the fn:data path below.
            if (arg.isStatic () && arg.getSequenceType ().getItemType ().isNode () == false)
            {
                try
                {
                    // For example, a literal string that cannot be read as a double makes the cast
                    // throw; the catch below turns that failure into NaN.
                    return CastExpression.performStaticCast (BaseAtomicType.XS_DOUBLE, ((LiteralExpression) arg).getValue ());
                }
                catch (final TLException dynamicException)
                {
                    // In case of error the function returns NaN.
                    return LiteralExpression.DOUBLE_NAN;
                }
            }
            else
            {
                // Applies fn:data to the argument so node values are atomized at run time; the
                // caller keeps the call because the result is null.
                arg.callFnData ();
                return null;
            }
        }
    }
}
