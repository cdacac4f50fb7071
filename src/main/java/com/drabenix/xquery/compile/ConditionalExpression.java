package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.conditional.ExistenceExpression;
import com.drabenix.xquery.compile.functions.FNBoolean;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * ConditionalExpression
 * Represents a Conditional Sequence operation e.g. = or >
 */
public abstract class ConditionalExpression extends BinaryExpression {
    public ConditionalExpression(
            XQueryExpression owner,
            Sequence leftOperand,
            Sequence rightOperand) {
        super(owner, leftOperand, rightOperand);
        // Every comparison yields a boolean, so the result type is set here even though subclasses
        // may adjust it.
        setSequenceType(AnalysisTools.atomicSequenceType(12));
    }

    protected ConditionalExpression(final ConditionalExpression original) throws TLException {
        super(original);
    }

    // Restriction is handled as a plain translation of the condition
    @Override
    public Provider restrict(
            final ExecutionPlan executionPlan,
            final Provider childProvider,
            final Provider correlation,
            boolean bCountComposition,
            boolean bPositional)
            throws TLException {
        return translate(executionPlan, childProvider);
    }

    /**
     * Convert the current expression to an expression that has BOOLEAN SequenceType for Operator Evaluation:
     * @param expression Expression to convert
     * @return BooleanExpression
     * @throws TLException
     */
    public static Expression convertToBoolean(Expression expression) throws TLException {
        Expression result;
        SequenceType seqType = expression.getSequenceType();

        // In the case of a boolean sequence this is already BOOLEAN - Don't do anything more
        if (seqType.matchesItemType(BaseAtomicType.XS_BOOLEAN, true)) {
            result = expression;
        } else if (expression.getClassId() == PathExpression.CLASS_ID) {
            // specialized to handle XPath existential quantification
            result = new ExistenceExpression(expression.getLexicalValue(), expression);
        } else {
            // Most Probable Case (String, Date, etc..) wrapped in a call to FNBoolean
            final List argumentList = new ArrayList(1);
            argumentList.add(expression);
            // Simplifying the fn:boolean call lets it fold when its argument is known at compile
            // time.
            result =
                    (Expression)
                            new FunctionCallExpression(
                                    expression.getLexicalValue(),
                                    FNBoolean.NAME,
                                    argumentList)
                                    .simplify();
        }
        return result;
    }
}
