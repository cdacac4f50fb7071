/*
 * Computes fn:boolean, the effective boolean value of its single argument. At compile time
 * simplify folds a static argument to its effective boolean value and returns null for any other,
 * so no simplified form is offered. During plan construction translateArgs runs first and
 * translates the argument with the given input as its continuation. translate then takes that
 * one-element provider array and registers an EBV provider over it with the execution plan. The
 * instance is a singleton, since the constructor is private.
 */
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

public class FNBoolean
    implements Simplifier, Transformer
{
    // Constants:

    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("boolean"));


    // attributes:

    private static final FNBoolean INSTANCE = new FNBoolean();


    public static FNBoolean getInstance()
    {
        return INSTANCE;
    }


    // Simplifier implementation:

    public final Sequence simplify(final ArgumentList args)
        throws TLException
    {
        // With assertions on, the arity check runs before argumentAt(0), so a wrong count fails
        // with this message rather than at the lookup.
        assert args.getCount() == 1 : "FNBoolean::simplify: arguments count != 1.";

        Sequence result = null;
        final Sequence argument = args.argumentAt(0);

        if (argument.isStatic()) {
            result = argument.effectiveBooleanValue();
        }

        return result;
    }


    public Provider[] translateArgs(final ExecutionPlan executionPlan,
                                    final ArgumentList args,
                                    final SequenceType[] predicates,
                                    final SequenceType expectedReturnType,
                                    final Provider input)
        throws TLException
    {
        // sanity check:
        assert args != null : "FNBoolean::translateArgs(): arguments is null.";
        assert args != null &&
               args.getCount() == 1 &&
               args.argumentAt(0) != null : "FNBoolean::translateArgs(): arguments is unsound.";

        final Provider[] providers = new Provider[]
        {
            args.argumentAt(0).translate(executionPlan, input)
        };

        return providers;
    }

    public final Provider translate(final ExecutionPlan executionPlan,
                                    final ArgumentList args,
                                    final Provider[] providers,
                                    final SequenceType expectedReturnType,
                                    final Provider input)
    {
        // sanity check:
        assert executionPlan != null : "FNBoolean::translate(): executionPlan is null.";
        // The EBV provider below is given the single provider produced by translateArgs, the
        // argument's static sequence type, and whether the Nov2003 specification is in force.
        assert providers != null &&
               providers.length == 1 &&
               providers[0] != null : "FNBoolean::translate(): invalid arguments.";

        // Create the recently registered EBV provider:
        final Provider provider = (Provider) executionPlan.add
            (new EBV(args.getOwner().getLexicalValue(), providers[0], args.argumentAt(0).getSequenceType(), true, StaticContext.isNov2003()));

        // The returned provider is the object the plan's add call handed back, cast to Provider.
        return provider;
    }


    // Helper methods:

    private FNBoolean()
    {
        // disallow:
    }
}
