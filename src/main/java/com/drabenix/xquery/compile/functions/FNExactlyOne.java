/*
 * Handles fn:exactly-one at compile time. simplify folds a static argument, returning it if it has
 * one item or reporting a static error if not. For a dynamic argument, simplify only passes the
 * argument's type up to the call. translateArgs wraps the translated argument in a runtime
 * singleton check, and translate adds that checked provider to the plan as the call's whole
 * result.
 */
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
import com.drabenix.xquery.plan.physical.verify.CheckAtomicSingleton;
import com.drabenix.xquery.plan.physical.verify.SingletonCheck;

public class FNExactlyOne extends FNOccurrenceCheck {
    public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("exactly-one"));

    private static final FNExactlyOne INSTANCE = new FNExactlyOne();

    public static FNExactlyOne getInstance () {
        return INSTANCE;
    }

    private FNExactlyOne () {
    }

    /**
     * A static argument of count 1 comes back as is, while a static count of 0 or 2 records
     * StaticException.exactlyOne on the shared StaticContext and yields Expression.EMPTY. A
     * dynamic argument returns null rather than a replacement sequence.
     */
    public final Sequence simplify (final ArgumentList arguments) throws TLException {
        assert arguments.getCount() == 1 : "FNExactlyOne::simplify: arguments count != 1.";

        final Sequence argument = arguments.argumentAt ( 0 );
        if (argument.isStatic ()) {
            if (argument.getCount () == 1)
                return argument;

            final StaticContext context = StaticContext.getInstance();
            context.error (StaticException.exactlyOne());
            return Expression.EMPTY;
        }
        else {
            // Applies fn:data to the argument when the owning call has it applied, so the check
            // works on the same values.
            if (arguments.getOwner().isFNDataApplied()) {
                argument.callFnData();
            }
            if (arguments.getCount() > 0) {
                // Gives the call the argument's sequence type, since exactly-one passes its single
                // item through unchanged.
                arguments.getOwner().setSequenceType(arguments.argumentAt(0).getSequenceType());
            }
        }

        return null;
    }

    public final Provider [] translateArgs (final ExecutionPlan plan, final ArgumentList arguments,
                                      final SequenceType [] argumentTypes, final SequenceType returnType,
                                      final Provider context) throws TLException {
        assert arguments != null : "FNExactlyOne::translateArgs(): arguments is null.";
        assert arguments.getCount() == 1 && arguments.argumentAt ( 0 ) != null : "FNExactlyOne::translateArgs(): first argument invalid.";

        final Sequence argument = arguments.argumentAt ( 0 );
        final Provider provider = argument.translate (plan, context);

        // A provider that already reports itself as a singleton gets CheckAtomicSingleton, and any
        // other provider gets SingletonCheck. Both take the argument's lexical value and the same
        // error code.
        return new Provider[] {
            provider.isSingleton () ? (Provider)new CheckAtomicSingleton (argument.getLexicalValue(), provider, "xq-dynamic-10004")
                                    : new SingletonCheck (argument.getLexicalValue(), provider, "xq-dynamic-10004")
        };
    }

    public final Provider translate (final ExecutionPlan plan,
                               final ArgumentList arguments,
                               final Provider [] argumentProviders,
                               final SequenceType returnType,
                               final Provider context) {
        assert argumentProviders != null && argumentProviders.length == 1 && argumentProviders [0] != null :
            "FNExactlyOne::translate(): arguments is invalid.";

        // No extra operator is built here; the check created in translateArgs is itself the
        // result.
        return (Provider)plan.add (argumentProviders [0]);
    }
}
