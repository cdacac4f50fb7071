package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.NotEmptyCheck;

public class FNOneOrMore extends FNOccurrenceCheck
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("one-or-more"));
    private static final FNOneOrMore INSTANCE = new FNOneOrMore ();

    public static FNOneOrMore getInstance ()
    {
        return INSTANCE;
    }

    private FNOneOrMore ()
    {
    }

    public final Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert arguments.getCount () == 1 : "FNOneOrMore::simplify: arguments count != 1.";
        Sequence arg = arguments.argumentAt (0);
        // A static non-empty argument passes unchanged; a static empty one raises a static error,
        // and EMPTY is returned so that compilation can go on.
        if (arg.isStatic ())
        {
            if (arg.getCount () > 0)
                return arg;
            StaticContext.getInstance ().error (StaticException.oneOrMore ());
            return Expression.EMPTY;
        }
        // Atomization requested on the call is pushed down to the argument, because the function
        // returns its input unchanged.
        if (arguments.getOwner ().isFNDataApplied ())
            arg.callFnData ();
        if (arguments.getCount () > 0)
            arguments.getOwner ().setSequenceType (arguments.argumentAt (0).getSequenceType ());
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
    public final Provider [] translateArgs (ExecutionPlan executionPlan, ArgumentList arguments, SequenceType argumentTypes [], SequenceType returns, Provider inputProvider) throws TLException
    {
        assert arguments != null :  "FNOneOrMore::translateArgs(): arguments is null.";
        assert arguments.getCount () == 1 && arguments.argumentAt (0) != null :  "FNOneOrMore::translateArgs(): first argument invalid.";

        Sequence argument = arguments.argumentAt (0);
        Provider input = argument.translate (executionPlan, inputProvider);
        // Wraps the input so that an empty sequence raises the dynamic error at run time;
        // translate only registers this wrapped provider.
        input = new NotEmptyCheck (argument.getLexicalValue (), input, "xq-dynamic-10003");
        return new Provider [] { input };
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
        assert translatedInputs != null && translatedInputs.length == 1 && translatedInputs [0] != null : "FNOneOrMore::translate(): arguments is invalid.";
        return (Provider) executionPlan.add (translatedInputs [0]);
    }
}
