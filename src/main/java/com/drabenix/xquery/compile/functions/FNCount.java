package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.aggregate.Count;

/**
 * Wrapper class for the count function.
 */
public class FNCount implements Simplifier, Transformer {

    // Namespace QName of the function associated with this class:
    public final static QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("count"));

    private final static FNCount INSTANCE = new FNCount();
    public static FNCount getInstance() {
        return INSTANCE;
    }

    private FNCount() {
        // Allow nobody else to create an instance of this class.
    }

    /**
     * Simplifies count when the argument is static.
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        assert arguments != null : "FNCount::simplify: arguments is null.";

        // Get the result relation and input sequence:
        Sequence expression    = arguments.argumentAt(0);

        // The count of the empty sequence is zero:
        if (expression == Expression.EMPTY) return LiteralExpression.ZERO;

        // Only statically return if the sequence is static:
        if (expression.isStatic()) {
            // Count the number of items:
            int itemCount = expression.getCount();

            // Return a new literal expression:
            try {
                XSInteger itemTotal = new XSInteger();
                // getCount() is never negative, so this conversion is not expected to fail; the
                // catch only asserts.
                itemTotal.attachInteger(itemCount);
                return new LiteralExpression(itemTotal);
            }
            catch(TLException tle) {
                // Integer value should always be greater than or equal to zero.
                assert false;
                return null;
            }
        }

        // return simplified count:
        return null;
    }

    /**
     * Constructs the argument to this function.
     * 
     * @param plan
     *            The internal execution plan under construction.
     * @param arguments
     *            The argument list to this function.
     * @param types
     *            The static sequence types of the arguments.
     * @param target
     *            The sequence type expected, statically, by the external
     *            expression.
     * @param inscope
     *            Any active let-scoped variables.
     * @returns an array of (possibly) stored sub-plans to access independently
     *          to this invocation.
     */
    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
            SequenceType[] types, SequenceType target, Provider inscope)
            throws TLException {
        // count takes exactly one argument, and its translated plan is the only input to the Count
        // statement.
        assert arguments != null
                && arguments.getCount() == 1
                && arguments.argumentAt(0) != null : 
            "FNCount::translateArgs(): arguments invalid.";

        // Construct the template argument:
        return new Provider[] {
                // Determine the execution plan to reference:
                arguments.argumentAt(0).translate(plan, inscope) };
    }

    /**
     * Translations the count function.
     * 
     * @param plan
     *            The execution plan under construction.
     * @param arguments
     *            The original arguments to this function.
     * @param inputs
     *            The translated arguments of this function.
     * @param target
     *            The actual sequence type of this expression.
     * @param inscope
     *            Any active let-scoped variables.
     * @return a plan Statement performing this operation.
     */
    public Provider translate(ExecutionPlan plan, ArgumentList arguments,
            Provider[] inputs, SequenceType target, Provider inscope) {

        // Create a count statement, and add it to the plan:
        return (Provider) plan.add(new Count(arguments.getOwner().getLexicalValue(),
                inputs[0]));
    }

}
