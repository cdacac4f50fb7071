/*
 * Compiles fn:get-in-scope-prefixes into the execution plan. translateArgs turns the single
 * argument into a ChildReference step wrapped in an Argument converter, adding both to the plan in
 * that order. translate then adds a Call that invokes QNames.getInScopePrefixes on the resulting
 * providers, with no compile-time folding.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.QNames;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

public class FNGetInScopePrefixes implements Transformer {
    public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("get-in-scope-prefixes"));

    private static final FNGetInScopePrefixes INSTANCE = new FNGetInScopePrefixes();

    public static FNGetInScopePrefixes getInstance () {
        return INSTANCE;
    }

    private FNGetInScopePrefixes () {
    }

    /**
     * The Call takes its label from the first argument provider's lexical form and returns the
     * supplied sequence type, so argumentProviders must hold at least one non-null provider.
     */
    public Provider translate (final ExecutionPlan plan, final ArgumentList arguments, final Provider[] argumentProviders,
                               final SequenceType sequenceType, final Provider context) throws TLException {
        return (Provider)plan.add (new Call (argumentProviders [0].getLexicalForm(), QNames.class,
                                  "getInScopePrefixes", argumentProviders, sequenceType));
    }

    public Provider [] translateArgs (final ExecutionPlan plan, final ArgumentList arguments,
                                      final SequenceType [] argumentTypes, final SequenceType returnType,
                                      final Provider context) throws TLException {
        final Argument [] converter = new Argument [1];
        final Sequence argument = arguments.argumentAt ( 0 );
        // The translated argument must be Refinable, or this cast throws ClassCastException.
        // direct builds the ChildReference from the call's lexical value, the argument's meta info
        // and the fixed codes shown.
        ChildReference cr = ((Refinable)argument.translate (plan, context)).direct (arguments.getOwner().getLexicalValue (), 7, 9, argument.getMetaInfo (), 0);

        // The reference goes into the plan before the Argument that reads from it is created and
        // added.
        plan.add (cr);
        // The converter wraps the ChildReference with the argument's declared type from
        // argumentTypes[0], and the one-element array becomes the call's argument providers.
        converter [0] = new Argument (arguments.getOwner().getLexicalValue (),
                                       argument.getLexicalValue (), cr,
                                       argumentTypes [0], 9);
        plan.add (converter [0]);
        return converter;
    }
}
