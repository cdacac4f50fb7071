package com.drabenix.xquery.optimizer;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;

/**
 * This class represents disabled optimization i.e. from the optimizer chain's
 * viewpoint, the query plan is unaltered in any way by this "optimizer".
 */

class Level0Optimizer extends Optimizer {

	/*
	 * Constructs a level zero optimizer.
	 */

	Level0Optimizer() {
		super(0);
	}

	/*
	 * Return the execution plan unchanged.
	 */
	public final ExecutionPlan optimize(final QueryRuntime queryRuntime, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan) {
		// Level zero bypasses the template walk entirely.
		return executionPlan; // return the execution plan unchanged
	}

}
