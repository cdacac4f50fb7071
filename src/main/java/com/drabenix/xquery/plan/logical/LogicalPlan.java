/*
 * Contract for a whole logical plan: walk its steps in order, render it at a given scope, and map
 * its control flow.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.PlanStep;

import java.util.Iterator;

/*
 * All logical plan types should implement this interface.
 *
 */

public interface LogicalPlan {

	public Iterator<PlanStep> logicalSteps();

	public void render(QueryRuntime runtime, OutputSequence output, int scope) throws TLException;

	public void mapControlFlow();
}
