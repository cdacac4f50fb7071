/*
 * Contract for each logical plan step: a step type, a physical entry point, search for a physical
 * step by disposition, optimization, and a flag for write operations.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizerData;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/*
 * This interface should be implemented by all logical plan step objects.
 */

public interface LogicalStep
		extends
			PlanStep {

	public int getStepType();

	public PhysicalStep getEntryPoint();

	/**
	 * When first is true, returns the first matching physical step in this step's block; otherwise
	 * it returns the last one.
	 */
	public PhysicalStep extract(boolean first, char letter);

	public boolean isIgnorable();

	public void mapControlFlow(ExecutionPlan plan);

	public Optimization optimize(int transform, ExecutionPlan plan, OptimizerData data, Optimization result) throws TLException;

	public boolean isWriteOperation();

}
