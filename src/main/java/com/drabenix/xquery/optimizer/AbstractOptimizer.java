package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * This abstract class implements the template method for optimizing logical and
 * physical query plan steps.
 */

abstract class AbstractOptimizer extends Optimizer {

	/*
	 * Constructs an abstract optimizer given it's level.
	 */

	protected AbstractOptimizer(final int level) {
		super(level);
	}

	/*
	 * This method carries out the logical and physical step processing through
	 * calls to optimizer customisation methods, thereby explicitly separating logic
	 * steps, physical steps and the overall control flow.
	 */
	public final ExecutionPlan optimize(final QueryRuntime queryRuntime, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan) throws TLException {

		assert queryRuntime != null : "AbstractOptimizer::optimize(): queryRuntime is null.";
		assert executionPlan != null : "AbstractOptimizer::optimize(): executionPlan is null.";
		assert executionPlan.isValid() : "AbstractOptimizer::optimize(): execution plan initially invalid.";

		final OptimizerData context = newOptimizerData(queryRuntime, auditRecord, executionPlan); // new context data

		PlanStep step;

		// The loop continues from the step returned by each hook, so a hook that replaces a step
		// must return the replacement for the walk to stay linked.
		for (step = executionPlan.head(); step != null; step = step.next()) {

			if (step.isLogical()) {
				step = logical((LogicalStep) step, auditRecord, executionPlan, context);
			} else {
				step = physical((PhysicalStep) step, auditRecord, executionPlan, context);
			}
		}

		final ExecutionPlan result = postOptimize(queryRuntime, auditRecord, executionPlan, context);

		assert result.isValid() : "AbstractOptimizer::optimize(): plan invalid.";

		return result;

	}

	/*
	 * Template method for initial optimizer data (called prior to logical and
	 * physical step processing).
	 */
	protected OptimizerData newOptimizerData(final QueryRuntime queryRuntime, final OptimizationRecord auditRecord,
			final ExecutionPlan executionPlan) throws TLException {
		// Subclasses that read context must override this, since by default the hooks receive a
		// null context.
		return null;
	}

	/*
	 * Template method for the rewriting of logical query plan steps.
	 */
	protected PlanStep logical(final LogicalStep logical, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan, final OptimizerData context) throws TLException {
		return logical;
	}

	/*
	 * Template method for the rewriting of physical query plan steps.
	 */
	protected PlanStep physical(final PhysicalStep physical, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan, final OptimizerData context) throws TLException {
		return physical;
	}

	/*
	 * Template method for modifying the execution plan once logical and physical
	 * processing are complete.
	 */
	protected ExecutionPlan postOptimize(final QueryRuntime queryRuntime, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan, final OptimizerData context) throws TLException {
		return executionPlan;
	}

}
