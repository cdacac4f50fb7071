/*
 * Base for logical plan steps, which sit in the plan's linked list of steps next to physical
 * steps. The steps after this one whose scope is greater than m_scope form its block, and most
 * walks here stop at the first step back at or below that scope. The defaults do no control-flow
 * mapping, return the given optimization unchanged, and report no write.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizerData;
import com.drabenix.xquery.plan.AbstractPlanStep;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

abstract class AbstractLogicalStep
		extends
			AbstractPlanStep
		implements
			LogicalStep {

	public boolean isPhysical() {

		return false;
	}

	public final boolean isLogical() {

		return true;
	}

	public char getDisposition() {

		// 'x' is only a placeholder disposition; concrete steps supply their own letter.
		return 'x'; // This value should never be used--it is meant to be overidden.
	}

	public PhysicalStep getEntryPoint() {

		// Unlike the other walks, this one is not bounded by scope: it returns the first physical
		// step anywhere after this one, or null if there is none.
		for (PlanStep step = next(); step != null; step = step.next())
			if (!step.isLogical())
				return (PhysicalStep) step;

		return null;
	} // end of getEntryPoint method.

	/**
	 * With first set, the first physical step in this block whose disposition equals letter is
	 * returned; otherwise the last match is kept. For nested dispositions p, q, p, first gives the
	 * first p and last gives the second p. Null if the block is empty or nothing matches.
	 */
	public PhysicalStep extract(boolean first, char letter) {

		PlanStep step = next();
		PhysicalStep ret = null;

		if (first) {
			while (step != null && step.getScope() > m_scope) {
				if (!step.isLogical() && step.getDisposition() == letter)
					return (PhysicalStep) step;

				step = step.next();
			} // end of while loop
		} else {
			while (step != null && step.getScope() > m_scope) {
				if (!step.isLogical() && step.getDisposition() == letter)
					ret = (PhysicalStep) step;

				step = step.next();
			} // end of while loop
		} // end of if-else

		return ret;
	} // end of extract(boolean, char)

	/**
	 * Same search, but a match must also sit exactly at the given scope, so one nesting depth is
	 * picked; a scope at or below m_scope can never match.
	 */
	public PhysicalStep extract(boolean first, char letter, int scope) {

		PlanStep step = next();
		PhysicalStep ret = null;

		if (first) {
			while (step != null && step.getScope() > m_scope) {
				if (!step.isLogical() && step.getDisposition() == letter && step.getScope() == scope)
					return (PhysicalStep) step;

				step = step.next();
			} // end of while loop
		} else {
			while (step != null && step.getScope() > m_scope) {
				if (!step.isLogical() && step.getDisposition() == letter && step.getScope() == scope)
					ret = (PhysicalStep) step;

				step = step.next();
			} // end of while loop
		} // end of if-else

		return ret;
	} // end of extract(boolean, char, int)

	public void mapControlFlow(ExecutionPlan plan) {
	}

	public Optimization optimize(int transform, ExecutionPlan logical, OptimizerData data, Optimization result) throws TLException {

		return result;
	}

	public boolean isWriteOperation() {

		return false;
	}

	/**
	 * Builds a string of the dispositions of every step in this block, logical and physical alike;
	 * for example, 'A' then 'p' gives "Ap". An empty block gives an empty buffer.
	 */
	protected CharArrayReference getPattern() {

		final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		for (PlanStep step = next(); step != null && step.getScope() > m_scope; step = step.next())
			buffer.append(step.getDisposition());

		return buffer;
	}
}
