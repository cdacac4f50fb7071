package com.drabenix.xquery.optimizer.scheduling;

import com.drabenix.util.Stack;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Maintains a list of <code>Restrict</code> steps that have been rescheduled
 * by an <code>Optimizer</code> to the <code>PlanStep</code> that will own
 * them in the <code>ExecutionPlan</code>.
 * </p>
 *
 */
public class SchedulingState {
	//
	// *********************************************************************
	// #region Fields and Constants
	// *********************************************************************
	//

	private final Stack<SchedulingOptimization> m_restrictions;
	/**
	 * Once set, every optimization added later is switched to precalculation, and existing ones
	 * are switched by implyPreCalculations().
	 */
	private boolean m_preCalculate;
	private final Map<PlanStep, RestrictionSet> m_mappings;

	//
	// #endregion
	//
	// *********************************************************************
	// #region Constructor
	// *********************************************************************
	//

	/**
	 * <p>
	 * Initializes a new instance of the <code>SchedulingState()</code> class.
	 * </p>
	 */
	public SchedulingState() {
		m_restrictions = new Stack<SchedulingOptimization>();
		m_preCalculate = false;
		m_mappings = new HashMap<PlanStep, RestrictionSet>();
	}

	//
	// #endregion
	//
	// *********************************************************************
	// #region Properties
	// *********************************************************************
	//

	/**
	 * <p>
	 * Sets future <code>Restrict</code>s added to this
	 * <code>SchedulingState</code> to be pre-calculated. This works
	 * irrespective of order of operations - the <code>Optimizer</code> needn't
	 * concern itself with whether the flag was set before or after pre-
	 * calculated <code>Restrict</code>s are added.
	 * </p>
	 *
	 * <p>
	 * This method will retroactively set any predicates already adding to force
	 * the issue.
	 * </p>
	 */
	public final void implyPreCalculations() {
		// The flag is set before the loop, so anything added afterwards is also precalculated.
		// That makes the outcome independent of call order.
		m_preCalculate = true;

		int size = m_restrictions.getSize();
		for (int i = 0; i < size; i++) {
			SchedulingOptimization so = m_restrictions
					.peek(i);
			so.preCalculate();
		}
	}

	/**
	 * <p>
	 * Gets a value indicating whether this <code>SchedulingState</code> has
	 * any associated <code>Restrict</code>s.
	 * </p>
	 *
	 * @return True if the <code>SchedulingState</code> has any associated
	 *         <code>Restrict</code>s; otherwise false.
	 */
	public final boolean containsSchedulingOptimizations() {
		return (!m_restrictions.isEmpty());
	}

	//
	// #endregion
	//
	// *********************************************************************
	// #region Methods
	// *********************************************************************
	//

	/**
	 * <p>
	 * Resets this <code>SchedulingState</code> to its initial, empty state.
	 * </p>
	 *
	 */
	public final void reset() {
		// The restriction mappings are not cleared here, so associations made by earlier passes
		// survive a reset.
		m_restrictions.clear();
		m_preCalculate = false;
	}

	/**
	 * <p>
	 * Adds a <code>Restrict</code> that has been moved to an
	 * <code>PlanStep</code> that occurs later in the
	 * <code>ExecutionPlan</code>, or a <code>Restrict</code> that should be
	 * pre-calculated. Whether the <code>Restrict</code> is pre-calculated is
	 * determined by the pre-calculation flag at the time that this method is
	 * called.
	 * </p>
	 *
	 * @param schedulingOptimization
	 *            The <code>Restrict</code> that should be moved, or
	 *            pre-calculated.
	 * @see #implyPreCalculations()
	 */
	public final void add(SchedulingOptimization schedulingOptimization) {

		assert schedulingOptimization != null : "SchedulingState::add(): schedulingOptimization is null.";

		m_restrictions.push(schedulingOptimization);

		if (m_preCalculate) {
			schedulingOptimization.preCalculate();
		}
	}

	public final RestrictionSet getRestrictionsFor(PlanStep planStep) {
		assert planStep != null : "SchedulingState::getRestrictionsFor(): planStep is null.";
		// Returns null when nothing has been associated with the step; callers such as
		// reschedule() and profileOwner() check for that.
		return m_mappings.get(planStep);
	}

	public final void associate(PlanStep planStep, Restrict restriction) {

		assert planStep != null : "SchedulingState::associate(): planStep is null.";
		assert restriction != null : "SchedulingState::associate(): restriction is null.";

		RestrictionSet restrictionSet = m_mappings.get(planStep);

		if (restrictionSet == null) {
			restrictionSet = new RestrictionSet();
			m_mappings.put(planStep, restrictionSet);

			// A cached provider shares its restriction set with its cached counterpart
			if (planStep.isPhysical() && ((PhysicalStep)planStep).isProvider() &&
					((Provider) planStep).isCached()) {
				m_mappings.put(((Cached) planStep).getCached(false, null),
						restrictionSet);
			}
		}

		restrictionSet.add(restriction);
	}

	public final void disassociate(PlanStep planStep, Restrict restriction) {
		assert planStep != null;
		assert restriction != null;

		RestrictionSet restrictionSet = m_mappings.get(planStep);
		assert restrictionSet != null : "SchedulingState::disassociate(): restrictionSet is null.";

		// The set stays mapped even if this empties it, so later lookups return an empty set
		// rather than null.
		restrictionSet.remove(restriction);
	}

	//
	// #endregion
}
