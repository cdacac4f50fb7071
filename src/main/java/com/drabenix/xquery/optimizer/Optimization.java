package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A rewrite of an execution plan found while the optimizer walks it, applied once the walk is
 * done. Optimizations of one step form a chain of layers: <code>a.layerOver(b)</code> puts
 * <code>a</code> on top of <code>b</code> and returns <code>a</code>, and <code>nextLayered</code>
 * walks from the top layer down. The chains are queued with <code>add</code> and
 * <code>next</code>.
 */
public abstract class Optimization {

	/** Set once the optimization no longer applies; an invalid optimization is only recorded. */
	protected boolean m_isInvalidated;

	// the next chain in the optimizer's queue
	private Optimization m_next;

	// the layer beneath this one
	private Optimization m_layered;

	/**
	 * Puts this optimization (with the layers beneath it) on top of <code>optimization</code>.
	 * @return this optimization, the new top layer
	 */
	public final Optimization layerOver(final Optimization optimization) {
		// The walk below looks for the bottom of this chain, so the argument must not already be
		// in it or the chain becomes a cycle. Only the direct case is asserted.
		assert optimization != this : "Optimization::layerOver(): optimization layered over itself.";
		Optimization bottom = this;
		while (bottom.m_layered != null) {
			bottom = bottom.m_layered;
		}
		// The argument goes under the bottom layer and keeps its own layers beneath it. For
		// example, a.layerOver(b).layerOver(c) walks a, b, c.
		bottom.m_layered = optimization;
		return this;
	}

	/** Returns the layer beneath this one, or null at the bottom. */
	public final Optimization nextLayered() {
		return m_layered;
	}

	/** Appends a chain to the end of the queue this optimization heads. */
	public final void add(final Optimization optimization) {
		assert optimization != null : "Optimization::add(): optimization is null.";
		Optimization last = this;
		// Appending walks the whole queue, so queueing n chains one by one takes on the order of
		// n² steps. The argument's own queue stays attached after it.
		while (last.m_next != null) {
			last = last.m_next;
		}
		last.m_next = optimization;
	}

	/** Returns the next chain in the queue, or null. */
	public final Optimization next() {
		return m_next;
	}

	/**
	 * Invalidation only goes one way; this class never clears the flag.
	 */
	public final void invalidate() {
		m_isInvalidated = true;
	}

	public boolean isValid() {
		return !m_isInvalidated;
	}

	/** Answers if the optimization is applied after every first-pass one. */
	public boolean isSecondPass() {
		return false;
	}

	/** Returns the logical step the optimization pertains to, or null. */
	public LogicalStep getLogicalStep() {
		return null;
	}

	/** Returns the provider the optimization is applied at, or null. */
	public Provider getContext() {
		return null;
	}

	/** Only pushdown optimizations can be pushed partially; the others ignore the mark. */
	public void markForPartialPushdown() {
	}

	/**
	 * Always false here. A subclass that accepts the mark has to override both this and
	 * markForPartialPushdown.
	 */
	public boolean isMarkedForPartialPushdown() {
		return false;
	}

	public boolean withinMultipleConditionSets() {
		return false;
	}

	/** Answers if the optimization is particularly expensive and best deferred. */
	public abstract boolean isProhibitive();

	/**
	 * Applies the optimization to the plan.
	 * @param continuation the step the previous layer of the chain returned, or null
	 * @return the step the next layer continues with
	 */
	public abstract LogicalStep optimize(ExecutionPlan plan, LogicalStep continuation) throws TLException;

	/** Reports the optimization, applied or (when blocked) not, to the record. */
	public abstract void record(OptimizationRecord record, boolean blocked) throws TLException;

}
