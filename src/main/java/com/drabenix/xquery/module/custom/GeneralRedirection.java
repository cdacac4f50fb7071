package com.drabenix.xquery.module.custom;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheEndRedirect;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.conversion.GeneralRedirect;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * This class provides a wrapper around the XQuery general redirection mechanism, which
 * allows custom functions to handle general XQuery expressions.
 */
public abstract class GeneralRedirection implements Composer {
    private final MethodInfo m_redirectMethod;

    /**
     * Creates a new GeneralRedirection object.
     */
    protected GeneralRedirection() {
        this(null);
    }

    /**
     * Creates a new GeneralRedirection object.
     *
     * @param redirectMethod the MethodInfo for the function to call when using
     *            the GeneralRedirection mechanism
     */
    protected GeneralRedirection(MethodInfo redirectMethod) {
        m_redirectMethod = redirectMethod;
    }

    /**
     * Called to compose the general redirection providers based on the compose
     * method.
     */
    public void compose(ExecutionPlan plan, ArgumentList sequences,
                        Provider[] sources, SequenceType returnType,
                        Provider context) throws TLException {
        FunctionCallExpression function = sequences.getOwner();
        SequenceType[] signature = function.getSignature();
        XQueryExpression lexicalValue = function.getLexicalValue();
        int ln = sequences.getCount();
        // Argument 0 is composed inline below; only arguments 1..n-1 become providers, so the
        // array is one shorter. With three arguments, args has two entries.
        Provider[] args = new Provider[ln - 1];

        for (int i = 1; i < ln; i++) {
            Sequence sequence = sequences.argumentAt(i);
            int index = i - 1;
            args[index] = sequence.translate(plan, context);
            // The translated provider is wrapped so it is checked against the declared type
            // signature[i]; signature shares the argument indexing, not the shifted args indexing.
            args[index] = new Argument(lexicalValue, args[index].getLexicalForm(), args[index], signature[i],
                                       FunctionCallExpression.argInputMode(sequence));
            plan.add(args[index]);
        }

        XQueryModule mod = null;

        // A module instance is passed to the redirect only for stateful subclasses; otherwise it
        // stays null.
        if (isStateful()) {
            mod = getAssociatedModule();
        }

        GeneralRedirect redir = new GeneralRedirect(lexicalValue, getMethod(signature), args,
                                                    function.getName(), mod);

        plan.add(redir);
        // The redirect is added before the first argument and its end after it, so argument 0's
        // providers sit between the pair. The state push and pop bracket only that inline part.
        plan.pushState(true);
        // compose the first argument inline
        sequences.argumentAt(0).compose(plan, context);
        plan.popState();
        // the GeneralRedirect object itself needs a provider
        plan.add(redir.getEnd());
    }

    /**
     * As with Composer, this method is required by the Composer interface but
     * is unused.
     */
    public Provider[] translateArgs(ExecutionPlan plan,
                                    ArgumentList argumentList, SequenceType[] params,
                                    SequenceType returnType, Provider context) throws TLException {
        // Always returns EMPTY_ARGS; arguments are built in compose() instead.
        return EMPTY_ARGS;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Implement an initialization cache of the node or atomic
     * value "owned" by this function.</p>
     */
    public Provider translate(ExecutionPlan plan, ArgumentList argumentList,
                              Provider[] arguments, SequenceType returnType,
                              Provider context) throws TLException {
        Sequence target = argumentList.getOwner();

        // Brackets the redirect in a cache pair so the owning node or value is computed once; the
        // end provider is what callers read.
        CacheRedirect start =
            new CacheRedirect(target.getLexicalValue(), target.inputMode(true),
                              target.getSequenceType());
        plan.add(start);
        compose(plan, argumentList, arguments, returnType, context);

        CacheEndRedirect end = start.getEnd();
        plan.add(end);
        return end;
    }

    /**
     * Indicates whether the library module being called is stateful, that is, if we
     * need to allocate a stateful object (instance of backing) from the QueryRuntime
     * in order to call the function.
     *
     * @return true if the library module is stateful, false if it is not
     */
    protected boolean isStateful() {
        // Subclasses that override this to return true must also override getAssociatedModule().
        return false;
    }

    /**
     * Obtain the XQueryModule instance to be used when calling the function. This method
     * is only called if isStateful() returns true.
     *
     * @return the XQueryModule instance being used
     */
    protected XQueryModule getAssociatedModule() {
        return null;
    }

    /**
     * Obtain the MethodInfo that points to the desired function to call to execute
     * a function using the general redirection mechanism.
     *
     * @param signature the signature for the custom function
     *
     * @return The method info for the function
     */
    protected MethodInfo getMethod(SequenceType[] signature) {
        // Returns the method given at construction, which is null for the no-argument constructor
        // unless this is overridden.
        return m_redirectMethod;
    }
}
