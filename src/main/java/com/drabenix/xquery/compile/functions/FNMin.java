/*
 * Compile-time support for fn:min. simplify folds an empty argument to the empty sequence and
 * returns a static argument as the result; otherwise it returns null so the call is kept for the
 * plan. At plan time, translateArgs turns the first argument and an optional second (collation)
 * argument into providers. translate then wraps the collation provider in a SaveAtomic and adds a
 * Min operator fed by the first input. translateArgs must run first, because translate reads slot
 * 1 of the array it built, and that slot holds null when there is no second argument.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.aggregate.Min;
import com.drabenix.xquery.plan.physical.functions.Argument;

public class FNMin implements Simplifier, Transformer
{
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("min"));
    private static final FNMin INSTANCE = new FNMin ();

    public static FNMin getInstance ()
    {
        return INSTANCE;
    }

    private FNMin ()
    {
    }

    public Sequence simplify (ArgumentList arguments) throws TLException
    {
        // With no arguments the method falls through to null and the call is left unfolded.
        if (arguments.getCount () > 0)
        {
            Sequence arg = arguments.argumentAt (0);
            if (arg.getCount () == 0)
                return Expression.EMPTY;
            else if (arg.isStatic ())
            {
                // Type id 4 values are promoted to xs:double.
                if (((LiteralExpression) (arg)).getValue ().getTypeId () == 4)
                    ((LiteralExpression) (arg)).promote (BaseAtomicType.XS_DOUBLE);
                // A static argument is treated as a single literal and becomes the call's result
                // itself, so the min of one literal is that literal, after the promotion above.
                return arg;
            }
        }
        // Null tells the caller that no compile-time result exists, so the call goes on to
        // translation.
        return null;
    }

    public Provider [] translateArgs (ExecutionPlan executionPlan, ArgumentList arguments, SequenceType argumentTypes [], SequenceType returns, Provider inputProvider) throws TLException
    {
        // Stays null when only one argument is given; the returned array still has two slots so
        // translate can read index 1 without a length check.
        Argument collationResolver = null;

        if (arguments.getCount () > 1)
        {
            Sequence argument = arguments.argumentAt (1);
            // The collation argument is translated, wrapped in an Argument checked against
            // xs:string, and added to the plan before the first argument is translated in the
            // return statement.
            collationResolver = new Argument (arguments.getOwner ().getLexicalValue (),
                                              argument.getLexicalValue (),
                                              argument.translate (executionPlan, inputProvider),
                                              BaseAtomicType.XS_STRING,
                                              -4,
                                              argument.inputMode (false));
            executionPlan.add (collationResolver);
        }

        return new Provider [] { arguments.argumentAt (0).translate (executionPlan, inputProvider), collationResolver };
    }

    public final Provider translate (ExecutionPlan executionPlan, ArgumentList arguments, Provider [] translatedInputs, SequenceType returns, Provider inputProvider)
    {
        SaveAtomic argument = null;
        // Null when translateArgs found no collation argument, in which case Min receives a null
        // SaveAtomic.
        Provider collationResolver = translatedInputs [1];

        if (collationResolver != null)
        {
            argument = new SaveAtomic (collationResolver);
            // The SaveAtomic is inserted directly after its source, in that provider's scope, so
            // the plan places it between the collation resolver and Min.
            executionPlan.insertAfter (argument, collationResolver, collationResolver.getScope ());
        }

        // Min is added last, after both of its inputs are already in the plan.
        return (Provider) executionPlan.add (new Min (arguments.getOwner ().getLexicalValue (), translatedInputs [0], argument));
    }
}
