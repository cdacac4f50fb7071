package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.aggregate.Avg;

/**
 * Computes the average of the values in the argument input sequence.
 */
public class FNAvg
    implements Simplifier, Transformer
{
    // Constants.

    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("avg"));


    // Singleton state management.

    private static final FNAvg INSTANCE = new FNAvg();

    private FNAvg()
    {
        // Disallow direct creation.
    }

    public static FNAvg getInstance()
    {
        return INSTANCE;
    }


    // Simplifier interface support:

    public Sequence simplify(final ArgumentList args)
        throws TLException
    {
        assert args != null : "FNAvg::simplify: arguments is null.";

        Sequence result = null;
        // The variable is not final because an untyped single value is replaced by a cast below.
        Sequence arg = args.argumentAt(0);

        if (arg.getCount() == 0) {
            result = Expression.EMPTY;
        } else if (arg.isStatic()) {
            // perform sum calculation:
            final int size = arg.getCount();
            assert size > 0 : "FNAvg::simplify: sequence size <= 0";

            // For a single value the average is the value itself, so no division is done; an
            // untyped value is cast to double first.
            if (size == 1) {
                // We only have one value, the average is equal to it.
                if (arg.getSequenceType().isUntyped()) {
                    // convert values into double
                    arg = new CastExpression(arg.getLexicalValue(),
                                             true, ImmutableSequenceType.ONE_DOUBLE, arg, true);
                }
                result = arg;
            } else {
                final int type = arg.getSequenceType().getItemType().getBasicType();
                // The static values are summed first and then divided by the count, for example a
                // sum of 10 over 4 values divides 10 by 4.
                final LiteralExpression sum = FNSum.performSummation(arg, type);

                // Calculate the average
                try {
                    result = performAvg(sum, size, type);
                } catch (TLException e) {
                    // A failure here is treated as impossible and only asserted, leaving the
                    // result null when assertions are off.
                    assert false :
                        "Error is only generated in attachInteger(), " +
                        "which can never fail in this case.";
                }
            }
        }

        return result;
    }


    // Transformer interface support.

    /**
     * Translate the argument expressions using the specified execution plan
     * and data factory.  In addition, each item that makes up the result of executing
     * the arguments can be filtered using the item predicate specified.
     *
     * @param executionPlan Execution plan where providers should be registered
     *                      <b>after</b> they have been connected to their upstream parent.
     * @param arguments Collection of arguments to be translated.
     * @param predicates Predicates used to filter the items.
     * @param expectedReturnType Expected return type.
     * @param input Continuation provider that will use the result of this function.
     * @return array of providers that connected to the arguments upstreams..
     */
    public final Provider[] translateArgs(final ExecutionPlan executionPlan,
                                          final ArgumentList arguments,
                                          final SequenceType[] predicates,
                                          final SequenceType expectedReturnType,
                                          final Provider input)
        throws TLException
    {
        // Only the first argument is translated; the Avg provider does the whole aggregation at
        // runtime.
        return new Provider[] { arguments.argumentAt(0).translate(executionPlan, input) };
    }

    /**
     * Creates a new provider for this function.
     *
     * @param executionPlan Execution plan used in the translation process.  This
     *                      implementation assumes that the argument providers and postfix
     *                      providers have been registered with the execution plan.
     * @param arguments Arguments used to create the corresponding providers.
     * @param argsProviders Providers associated with the arguments.
     * @param returnType Return type that this function must provide.
     * @param target Provider that will use the results of this function.
     * @return non-<var>null</var> instance of the code used to execute the function.
     */
    public final Provider translate(final ExecutionPlan executionPlan,
                                    final ArgumentList arguments,
                                    final Provider[] argsProviders,
                                    final SequenceType returnType,
                                    final Provider target)
    {
        final Provider avgProv =
            (Provider) executionPlan.add(new Avg(arguments.getOwner().getLexicalValue(),
                                                 argsProviders[0]));
        return avgProv;
    }


    // helper methods:

    private static LiteralExpression performAvg(final LiteralExpression sum,
                                                final int size,
                                                final int type)
        throws TLException
    {
        // The result value has the same basic type as the sum, so each branch casts both of them
        // to that type; integers are the exception, their average is a decimal.
        final TypedValue result = TypedValueFactory.typedValueFor(type);

        // Calculate the average.
        final XSInteger count = new XSInteger();
        count.attachInteger(size);

        assert sum != null : "FNAvg::performAvg(): sum is null.";
        assert result != null : "FNAvg::performAvg(): result is null.";

        // integer, decimal, double, float, dayTimeDuration, yearMonthDuration
        if (AnalysisTools.conformDataType(type, 33, StaticContext.getInstance())) {
            final XSDecimal quotient = (XSDecimal) TypedValueFactory.typedValueFor(17);
            int length = count.getIntegerLength() + count.getFractionalLength();
            Numerics.divide(quotient, ((XSDecimal) sum.getValue()), count,
                            ArithmeticExpression.determineSignificantDigits(length));
            return new LiteralExpression(quotient);
        } else if (type == 17) {
            XSDecimal divisor = count;
            // The decimal precision comes from the count's digit count, for example 12 values give
            // a length of 2.
            int length = count.getIntegerLength() + count.getFractionalLength();
            Numerics.divide((XSDecimal) result, ((XSDecimal) sum.getValue()), divisor,
                            ArithmeticExpression.determineSignificantDigits(length));
        } else if (type == 18) {
            XSDouble divisor = new XSDouble();
            divisor.attach(count);
            // For floats and doubles a precision argument of 0 is passed.
            Numerics.divide(((XSDouble) result), ((XSDouble) sum.getValue()), divisor, 0);
        } else if (type == 22) {
            XSFloat divisor = new XSFloat();
            divisor.attach(count);
            Numerics.divide(((XSFloat) result), ((XSFloat) sum.getValue()), divisor, 0);
        } else if (type == 16)
            Dates.divide(((XSDayTimeDuration) result), ((XSDayTimeDuration) sum.getValue()), count,
                    StaticContext.getInstance().getSignificantDigits());
        else if (type == 55)
            Dates.divide(((XSYearMonthDuration) result), ((XSYearMonthDuration) sum.getValue()),
                    count, StaticContext.getInstance().getSignificantDigits());
        else
            assert false : "FNSum::performAvg(): illegal data type (" + type + ").";

        return new LiteralExpression(result);
    }
}
