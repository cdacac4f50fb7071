/*
 * Compiles fn:exists. simplify folds the call to a boolean literal whenever the argument's type
 * settles the answer, and otherwise translateArgs and translate produce an Exists operator over
 * the translated argument.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Provider;

public class FNExists implements Simplifier, Transformer {
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("exists"));

    private static final FNExists INSTANCE = new FNExists();

    public static FNExists getInstance () {
        return INSTANCE;
    }

    private FNExists () {
    }

    /**
     * An argument whose type is the empty sequence folds to false, and a static or non-optional
     * argument that is not is(13) folds to true. Every other case returns null. For example, a
     * static argument with a non-empty type yields FNTrue.TRUE.
     */
    public Sequence simplify (final ArgumentList arguments) throws TLException {
        assert arguments.getCount() == 1 : "FNExists::validateArguments: arguments count != 1.";
        
        final Sequence argument = arguments.argumentAt ( 0 );
        if (argument.getSequenceType().isEmpty ()) {
            return FNFalse.FALSE;
        }

        if ((argument.isStatic()) || (!argument.getSequenceType().isOptional() && !argument.is(13))) {
            return FNTrue.TRUE;
        }
        
        return null;
    }

    public final Provider [] translateArgs (final ExecutionPlan plan, final ArgumentList arguments,
                                      final SequenceType [] argumentTypes, final SequenceType returnType,
                                      final Provider context) throws TLException
    {
        return new Provider[] {
            arguments.argumentAt (0).translate (plan, context)
        };
    }

    public final Provider translate (final ExecutionPlan plan, final ArgumentList arguments,
                               final Provider [] argumentProviders, final SequenceType returnType,
                               final Provider context)
    {
        // The Exists operator is labelled with the call's lexical value and built with the flag
        // true over the single argument provider.
        return (Provider)plan.add (new Exists (arguments.getOwner().getLexicalValue(), true, argumentProviders [0]));
    }
}
