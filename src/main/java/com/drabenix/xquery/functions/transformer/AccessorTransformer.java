/*
 * Turns a function call's argument expressions into plan providers and builds an accessor over
 * them. translateArgs translates each argument, wraps it in an Argument with its parameter type
 * and input mode, and adds it to the plan; translate then builds an Accessor from the first of
 * those providers and the descriptor's implementation, adds it to the plan and returns it.
 */
package com.drabenix.xquery.functions.transformer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Accessor;
import com.drabenix.xquery.plan.physical.functions.Argument;

public class AccessorTransformer implements Transformer
{
    /**
     * Holds no state, so one instance serves every call; the private constructor keeps it the only
     * one.
     */
    private static final AccessorTransformer INSTANCE = new AccessorTransformer();

    private AccessorTransformer()
    {
    }

    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList argumentList, SequenceType[] paramSignature, SequenceType argType, Provider contextProvider) throws TLException
    {
        Sequence function = argumentList.getOwner();
        int argCount = argumentList.getCount();

        Argument[] arguments = new Argument[argCount];

        // Create argument providers.
        Provider[] args = arguments;
        SequenceType paramSig = null;
        for (int i = 0; i < argCount; i++)
        {
            Sequence argument = argumentList.argumentAt(i);
            Provider inputProvider = argument.translate(plan, contextProvider);
            // Keeps the last non-null signature entry in force: with a one-entry signature and
            // three arguments, arguments 1 and 2 reuse entry 0.
            if (i < paramSignature.length && paramSignature[i] != null)
            {
                paramSig = paramSignature[i];
            }
            // Default input mode unless fn:data() is applied to the arguments
            int mode = 4;
            // Only when fn:data() is applied does each argument expression choose its own input
            // mode.
            if (function.isFNDataApplied())
            {
                mode = FunctionCallExpression.argInputMode(argument);
            }
            arguments[i] = new Argument(function.getLexicalValue(), argument.getLexicalValue(), inputProvider, paramSig, mode);
            plan.add(arguments[i]);
        }
        return args;
    }

    public Provider translate(ExecutionPlan plan, ArgumentList argumentList, Provider args[], SequenceType argType, Provider contextProvider) throws TLException
    {
        FunctionCallExpression functionCall = argumentList.getOwner();

        // Build the accessor from the function's implementation
        //
        FunctionDescriptor fd = functionCall.getFunctionDescriptor();
        // Reads only the first argument provider and first signature type, so args must hold at
        // least one entry.
        Accessor cfunc = new Accessor(functionCall.getLexicalValue(), args[0], fd.getImplementation(),
                functionCall.getSignature()[0],
                argType);
        plan.add(cfunc);

        return cfunc;
    }

    public static AccessorTransformer getInstance()
    {
        return INSTANCE;
    }
}
