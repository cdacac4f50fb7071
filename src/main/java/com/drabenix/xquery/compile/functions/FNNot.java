package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

public class FNNot implements Simplifier, Transformer
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("not"));

    private static final FNNot INSTANCE = new FNNot ();

    public static FNNot getInstance ()
    {
        return INSTANCE;
    }

    private FNNot ()
    {
    }

    public final Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert arguments.getCount () == 1 : "FNNot::simplify: arguments count != 1.";
        Sequence arg = arguments.argumentAt (0);
        if (arg.isStatic ())
            return arg.effectiveBooleanValue () == FNTrue.TRUE ? FNFalse.FALSE : FNTrue.TRUE;
        else
            return null;
    }

    /**
     * Translate the arguments of this function into a physical operators.
     *
     * @param executionPlan The execution plan of the sequence.
     * @param arguments The input arguments to the function.
     * @param argumentTypes The expect types of the input arguments.
     * @param returns The return type of the function.
     * @param inputProvider The default sequence for the input.
     * @return The provider for the translated arguments.
     */
    public Provider [] translateArgs (ExecutionPlan executionPlan, ArgumentList arguments, SequenceType argumentTypes [], SequenceType returns, Provider inputProvider) throws TLException
    {
        assert arguments != null :  "FNNot::translateArgs(): arguments is null.";
        assert arguments.getCount () == 1 && arguments.argumentAt (0) != null :  "FNNot::translateArgs(): arguments is unsound.";

        // The single argument is translated in the current input context, and EBV in translate
        // then consumes it.
        return new Provider [] { arguments.argumentAt (0).translate (executionPlan, inputProvider) };
    }


    /**
     * Translate this sequence into a physical operators.
     *
     * @param executionPlan The execution plan of the sequence.
     * @param arguments The input to the function.
     * @param translatedInputs The providers of the translated input arguments.
     * @param returns The return type of the function.
     * @param inputProvider The default sequence for the input.
     * @return The provider for this sequence.
     */
    public final Provider translate (ExecutionPlan executionPlan, ArgumentList arguments, Provider [] translatedInputs, SequenceType returns, Provider inputProvider)
    {
        assert executionPlan != null : "FNNot::translate(): executionPlan is null.";
        assert translatedInputs != null && translatedInputs.length == 1 && translatedInputs [0] != null : "FNNot::translate(): invalid arguments.";

        // EBV is built with the argument's static type and with false, next to
        // StaticContext.isNov2003(), which it also receives.
        return (Provider) executionPlan.add (new EBV (arguments.getOwner ().getLexicalValue (), translatedInputs [0], arguments.argumentAt (0).getSequenceType (), false, StaticContext.isNov2003 ()));
    }
}
