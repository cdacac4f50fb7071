package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;

/**
 * Rewrites an execution plan into an equivalent, cheaper one. Each level adds the optimizations of
 * the level below.
 */
public abstract class Optimizer {

	/** The highest level, used when no level (or a higher one) is asked for. */
	private static final int MAX_LEVEL = 2;

	/**
	 * There is one shared instance per level, indexed by level. Every call gets the same instance,
	 * so per-pass state can't live in its fields.
	 */
	private static final Optimizer[] OPTIMIZERS = { new Level0Optimizer(), new Level1Optimizer(), new Level2Optimizer() };

	private final int m_level;

	protected Optimizer(final int level) {
		m_level = level;
	}

	/**
	 * Returns the optimizer of the given level; a negative level (none given) or one above the
	 * highest selects the highest.
	 */
	public static Optimizer getOptimizer(final int level) {
		// For example, -1 or 7 select level 2, while 0 to 2 select themselves.
		return OPTIMIZERS[(level < 0 || level > MAX_LEVEL) ? MAX_LEVEL : level];
	}

	public final int getOptimizerLevel() {
		return m_level;
	}

	/**
	 * Optimizes the plan, reporting to the record, and returns the optimized plan.
	 */
	public abstract ExecutionPlan optimize(QueryRuntime queryRuntime, OptimizationRecord auditRecord, ExecutionPlan executionPlan) throws TLException;

}
