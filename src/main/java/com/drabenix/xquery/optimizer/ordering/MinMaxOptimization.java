/*
 * Carries an ordering step, a restriction and a reversal flag as an optimizer entry that leaves
 * the plan as it is: it reports itself prohibitive, hands the caller's continuation back from
 * optimize unchanged, and adds nothing to the optimization record.
 */
package com.drabenix.xquery.optimizer.ordering;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Order;
import com.drabenix.xquery.plan.logical.Restrict;

public class MinMaxOptimization extends Optimization {

    private final Order m_ordering;
    private final Restrict m_restriction;
    private final boolean m_isReversed;

    public MinMaxOptimization(final Order ordering, 
                              final Restrict restriction, 
                              final boolean isReversed) {
        m_ordering = ordering;
        m_restriction = restriction;
        m_isReversed = isReversed;
    }

    /**
     * Fixed at true, whatever steps were stored.
     */
    public final boolean isProhibitive() {
        return true;
    }

    public final LogicalStep optimize(final ExecutionPlan plan, 
                                      final LogicalStep continuation) {
        return continuation;
    }

    public void record(final OptimizationRecord record, 
                       final boolean isProhibitive)
            throws TLException {
    }

}
