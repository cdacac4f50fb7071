/*
 * Translates fn:position into a Position operator that reads the context sequence provider.
 * translateArgs passes the current input provider through as the only translated input, and
 * translate adds a Position node over it. When no context exists, an undefined-context-item error
 * is reported and an empty sequence is used in its place, so the plan can still be built.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;

public class FNPosition implements Transformer
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("position"));
    private static final FNPosition INSTANCE = new FNPosition ();

    public static FNPosition getInstance ()
    {
        return INSTANCE;
    }

    private FNPosition ()
    {
    }

    public final Provider [] translateArgs (ExecutionPlan executionPlan, ArgumentList arguments, SequenceType argumentTypes [], SequenceType returns, Provider inputProvider) throws TLException
    {
        assert arguments != null :  "FNPosition::translateArgs(): arguments is null.";
        assert arguments.getCount () == 0 :  "FNPosition::translateArgs(): arguments length invalid.";
        // A null input provider means the call has no context item.
        if (inputProvider == null)
        {
            StaticContext.getInstance ().error (StaticException.undefinedContextItem (arguments.getOwner ().getLexicalValue ().toString ()));
            // The empty sequence needs no input, so null is passed as its own input provider.
            inputProvider = Expression.EMPTY.translate (executionPlan, null);
        }
        // The context provider itself is the single translated input, since fn:position takes no
        // arguments.
        return new Provider [] { inputProvider };
    }

    public final Provider translate (ExecutionPlan executionPlan, ArgumentList arguments, Provider [] translatedInputs, SequenceType returns, Provider inputProvider) throws TLException
    {
        assert translatedInputs != null :  "FNPosition::translate(): arguments is null.";
        assert translatedInputs.length == 1 :  "FNPosition::translate(): arguments length invalid.";

        return (Position) executionPlan.add (new Position (translatedInputs [0]));
    }
}
