package com.drabenix.xquery.optimizer.scheduling;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.External;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.Iterator;

/**
 * <p>
 * Represents filters that have been moved fron one plan step to another.
 * Maintains satisfaction availability (that is, which restrictions are
 * applied at any arbitrary point in the plan) during optimization passes.
 * </p>
 *
 */
public class SchedulingOptimization extends Optimization {
	//
	// *********************************************************************
	// #region Fields and Constants
	// *********************************************************************
	//

	public static final int PRECALCULATION = 0;
	public static final int RESCHEDULING = 1;
	public static final int INTERLEAVED_PRECALCULATION = 2;
	public static final int INTERLEAVED_RESCHEDULING = 3;

	/**
	 * An object through which all scheduling information is communicated.
	 */
	protected final SchedulingState m_schedulingState;

	/**
	 * The <code>PlanStep</code> that should now execute <code>Restrict</code>.
	 */
	protected PlanStep m_owner;

	/**
	 * The <code>Restrict</code> step that was moved somewhere else.
	 */
	protected final Restrict m_reschedule;

	/**
	 * The type of scheduling operation that produced the optimization.
	 */
	protected int m_schedulingType;

	protected RestrictionSet m_originator;

	//
	// #endregion
	//
	// *********************************************************************
	// #region Constructors
	// *********************************************************************
	//

	/**
	 * <p>
	 * Constructs an optimization that indicates moving a
	 * <code>Restrict</code> step to an alternate location in the plan.
	 * </p>
	 *
	 * @param schedulingState
	 *            An object through which all scheduling information is
	 *            communicated.
	 * @param parentCurrent
	 *            The new owner of the specified <code>Restrict</code>.
	 * @param reschedule
	 *            The <code>Restrict</code> that was moved.
	 */
	public SchedulingOptimization(SchedulingState schedulingState,
			PlanStep parentCurrent, Restrict reschedule, PlanStep parentSource) {

		assert schedulingState != null : "SchedulingOptimization(): schedulingState is null.";
		assert reschedule != null : "SchedulingOptimization(): reschedule is null.";

		m_schedulingState = schedulingState;
		m_owner = parentCurrent;
		m_reschedule = reschedule;

		m_originator = schedulingState.getRestrictionsFor(parentSource);
		m_schedulingType = RESCHEDULING;
	}

	//
	// #endregion
	//
	// *********************************************************************
	// #region Optimization Overrides
	// *********************************************************************
	//

	/**
	 * <p>
	 * Gets a string representation of this <code>SchedulingOptimization</code>
	 * .
	 * </p>
	 *
	 * @return A string representation of this
	 *         <code>SchedulingOptimization</code>.
	 */
	@Override
	public String toString() {
		return "Moved " + m_reschedule.toString();
	}

	/**
	 * <p>
	 * Gets the <code>LogicalStep</code> that this <code>Optimization</code>
	 * pertains to.
	 * </p>
	 *
	 * <p>
	 * <strong>Note: </strong> This is primarily used for
	 * <code>OptimizationLog</code>s.
	 * </p>
	 *
	 * @return The <code>LogicalStep</code> that was optimized by this
	 *         <code>Optimization</code>.
	 * @see #record(OptimizationRecord, boolean)
	 */
	@Override
	public LogicalStep getLogicalStep() {
		return m_reschedule;
	}

	/**
	 * <p>
	 * Gets a value indicating whether this <code>Optimization</code> is
	 * particularly expensive and should be deferred as long as possible during
	 * the <code>Optimizer</code> pass.
	 * </p>
	 *
	 * @return True if the <code>Optimization</code> is particularly expensive;
	 *         otherwise false.
	 */
	@Override
	public boolean isProhibitive() {
		return false;
	}

	/**
	 * <p>
	 * Concrete <code>Optimization</code> instances should implement this
	 * method to enact the optimization they indicate via changes made to the
	 * <code>ExecutionPlan</code>.
	 * </p>
	 *
	 * @param plan
	 *            The <code>ExecutionPlan</code> that is being optimized.
	 * @param current
	 *            The <code>PlanStep</code> at the start of this optimization.
	 * @return The execution plan step where the optimization pass should
	 *         continue. This will typically be the current step, but others are
	 *         allowed.
	 */
	@Override
	public LogicalStep optimize(ExecutionPlan plan, LogicalStep current) {

		// An owner may have been removed from the plan since this optimization was recorded, so
		// walk back to the nearest earlier step that is still in the plan. If none remains,
		// nothing is moved and the pass continues at the given step.
		while (m_owner != null && !m_owner.isIncludedInPlan()) {
			m_owner = m_owner.previous();
		}

		if (m_owner != null) {
			if (m_owner.isLogical() == false
					&& (m_schedulingType == RESCHEDULING
							|| m_schedulingType == INTERLEAVED_RESCHEDULING)) {

				// A physical owner only matters relative to the nearest earlier logical step one
				// scope level below it. If that step is a Temp block, the reschedule is dropped
				// and the plan is left unchanged.
				int scopeBelow = m_owner.getScope() - 1;
				PlanStep below = m_owner.previous();

				while (below != null) {
					if (below.isLogical() && below.getScope() == scopeBelow) {
						break;
					}

					below = below.previous();
				}

				if (below != null) {
					if (((LogicalStep) below).getStepType() == Logical.TEMP) {
						return current;
					}
				}
			}

			// Runs before the switch because it may promote RESCHEDULING or PRECALCULATION to its
			// interleaved form when the owner's set spans more than one or-group.
			profileOwner();

			switch (m_schedulingType) {
			case PRECALCULATION:
				current = preCalculate(plan, current);
				break;

			case RESCHEDULING:
				current = reschedule(plan, current);
				break;

			case INTERLEAVED_PRECALCULATION:
				current = interleavedPreCalculate(plan, current);
				break;

			case INTERLEAVED_RESCHEDULING:
				current = interleavedReschedule(plan, current);
				break;

			default:
				throw new UnsupportedOperationException(
						"Unrecognized scheduling type.");
			}

			// Every scheduling type ends by recording the restriction against its (possibly
			// adjusted) owner. For plain rescheduling this repeats the association already made in
			// reschedule().
			m_schedulingState.associate(m_owner, m_reschedule);
		}

		return current;
	}

	/**
	 * <p>
	 * Records an optimization represented by this
	 * <code>Optimization</code> instance if it is of interest to the caller,
	 * either as applied or as blocked.
	 * </p>
	 *
	 * @param log
	 *            The <code>OptimizationRecord</code> that will capture the
	 *            optimization details.
	 * @param blocked
	 *            True to record the optimization as blocked; otherwise it is
	 *            recorded as applied.
	 * @throws TLException
	 *             An error occurred in the underlying store.
	 */
	@Override
	public void record(OptimizationRecord log, boolean blocked)
			throws TLException {

		// 16 is the category passed to both log calls, so blocked and applied reschedules are
		// filtered and reported under the same value.
		if (log.isOfInterest(16)) {
			if (blocked) {
				log.onBlockedOptimization("reschedule",
						m_reschedule.getLexical(), 16,
						m_reschedule, null);
			} else {
				log.onOptimization("reschedule", m_reschedule.getLexical(),
						16, m_reschedule);
			}
		}
	}

	//
	// #endregion
	//
	// *********************************************************************
	// #region Methods
	// *********************************************************************
	//

	public final void preCalculate() {
		m_schedulingType = PRECALCULATION;
	}

	protected LogicalStep reschedule(ExecutionPlan plan, LogicalStep current) {
		// The restriction must first leave the set of its old context step. Otherwise it would
		// count as satisfied at both places, and disassociate asserts that the old set exists.
		m_schedulingState.disassociate(m_reschedule.getContextStep().getActual(), m_reschedule);
		m_schedulingState.associate(m_owner, m_reschedule);

		RestrictionSet set = m_schedulingState.getRestrictionsFor(m_owner);
		if (set != null) {
			// A path predicate stays where it is; in a mixed set only the stack flags change.
			// Other restrictions are placed after any run of path predicates that follows the
			// owner, so they see the predicates applied first.
			if (m_reschedule.isPathPredicate()) {
				if (set.isMixed()) {
					set.allIgnoreStack(true);
				}
			} else {
				if (set.isMixed()) {
					PlanStep target = findStepAfterPredicate(m_owner);

					set.allIgnoreStack(false);
					plan.moveToAfter(m_reschedule, target);
					// In a mixed set, only the first path predicate and the moved restriction keep
					// considering the stack; all other members were just set to ignore it.
					set.getFirstPathPredicate().considerStack(true);
					m_reschedule.considerStack(true);
				} else {
					plan.moveToAfter(m_reschedule, m_owner);
					set.allIgnoreStack();
					m_reschedule.considerStack(true);
				}
			}
		} else {
			plan.moveToAfter(m_reschedule, m_owner);
		}

		return current;
	}

	/**
	 * <p>
	 * Re-arranges restrictions in alternate blocks so that they execute at the
	 * appropriate points in the plan once execution eventually returns to the
	 * <code>or</code> operator.
	 * </p>
	 *
	 * <p>
	 * Interleaved-rescheduling is the act of interleaving multiple
	 * <code>or</code> groups.
	 * </p>
	 *
	 * @param plan
	 *            The <code>ExecutionPlan</code> that is being optimized.
	 * @param current
	 *            The <code>PlanStep</code> at the start of this optimization.
	 * @return The execution plan step where the optimization pass should
	 *         continue. This will typically be the current step, but others are
	 *         allowed.
	 */
	protected LogicalStep interleavedReschedule(ExecutionPlan plan,
			LogicalStep current) {

		RestrictionSet existing = m_schedulingState.getRestrictionsFor(m_owner);
		
		assert existing != null : "SchedulingOptimization::interleavedReschedule(): restriction set must be present.";
		
		// In a mixed set, moved restrictions land after the path predicates that follow the owner,
		// as in reschedule().
		PlanStep target = existing.isMixed() ? findStepAfterPredicate(m_owner) : m_owner;
		
		if (!m_originator.isEmpty()) {
			// With at most one or-group on the source side there is nothing to merge, so the
			// restriction is moved once and copied into each later or-group.
			if (m_originator.countOrGroups() <= 1) {
				m_schedulingState.disassociate(m_reschedule.getContextStep().getActual(), m_reschedule);
				m_schedulingState.associate(m_owner, m_reschedule);
				
				assert (m_reschedule.getOrGroup() == 0) : "SchedulingOptimization::interleavedReschedule(): or-group not zero and we're not merging sets!";
				existing.allIgnoreStack(false);
				m_reschedule.considerStack(true);
				plan.moveToAfter(m_reschedule, target);
				
				// Place a copy of the moved restriction at the start of every following or-group
				for (Restrict res = nextOrGroup(m_reschedule); res != null; res = nextOrGroup(res)) {
					// Each copy is inserted just before the first restriction of the following
					// group, so every alternative starts by applying it.
					plan.moveToAfter(cloneRestriction(m_reschedule, res.getGroup()), res.previous());
				}
			} else {
				// Otherwise the source's or-groups are multiplied with the owner's. Each source
				// restriction is turned into a precalculated Temp, and one copy of it follows each
				// owner restriction, each pair in its own new or-group.
				m_originator.allIgnoreStack();
				
				RestrictionGroup nextGroup = plan.resetOrGroup();
				Restrict prev = null;
				Stack<Restrict> realJed = new Stack<Restrict>();
				
				boolean first = true;
				for (Iterator<Restrict> i = m_originator.iterator(true); i.hasNext(); first = false) {
					Restrict elder = constructPreCalculation(plan, i.next());
					elder.reassociate(nextGroup); 

					for (Iterator<Restrict> j = existing.iterator(first); j.hasNext();) {
						Restrict next2 = j.next();
						
						if (!first) {
							// The first pass reuses the owner's restrictions in place; later
							// passes need fresh copies placed after the previous pair, since one
							// step cannot sit in two places in the plan.
							next2 = cloneRestriction(next2, nextGroup);
							plan.moveToAfter(next2, prev);
						}
	
						next2.reassociate(nextGroup);
						plan.moveToAfter(elder, next2);
						realJed.push(elder);

						nextGroup = plan.nextOrGroup();
						prev = elder;
						
						if (j.hasNext()) {
							// The precalculated restriction is cloned for the next pairing, so it
							// is never placed twice.
							elder = cloneRestriction(elder, nextGroup);
							assert plan.isValid();
						}
					}
				}
				
				// New restrictions are added to the owner's set only after both loops finish,
				// because the inner loop is still iterating over that set.
				while (!realJed.isEmpty()) {
					existing.add(realJed.pop());
				}
				
				// The source set is emptied because its contents are now represented inside the
				// owner's set.
				m_originator.clear();
			}
		}

		return current;
	}

	protected Restrict constructPreCalculation(ExecutionPlan plan, Restrict orig) {
		assert orig != null : "SchedulingOptimization::constructPreCalculation(): restriction is null.";
		Temp temp = new Temp();
		
		Provider entry = (Provider) orig.getEntryPoint();
		temp.assumeStepsOf(orig);
		temp.append(new Consume(entry, true));
		temp.markIgnorable();
		plan.insertAfter(temp, m_owner, m_reschedule.getScope());
		
		// The restriction now reads the Temp's result through an indirect provider rather than
		// evaluating its original steps.
		entry = entry.indirect(entry.getLexicalForm(), 1, 12, true);
		orig.replaceAllWith(entry);

		return orig;
	}

	/**
	 * <p>
	 * Optimizes a <code>Restrict</code> step by creating a
	 * <code>Temp</code> query block and a <code>Consume</code> step to
	 * evaluate the <code>Restrict</code> expression and implications. The new
	 * plan fragment is inserted right after the owner, or after the head of
	 * the plan when the owner is an <code>External</code> step.
	 * </p>
	 *
	 * @param plan
	 *            An <code>ExecutionPlan</code> under optimization.
	 * @param current
	 *            The current <code>PlanStep</code> in the optimization pass.
	 *            This is the current <code>Restrict</code> step.
	 * @return The <code>PlanStep</code> at which the optimization pass should
	 *         continue.
	 */
	protected LogicalStep preCalculate(ExecutionPlan plan,
			LogicalStep current) {
		Temp temp = new Temp();

		Provider entry = (Provider) m_reschedule.getEntryPoint();
		temp.assumeStepsOf(m_reschedule);
		temp.append(new Consume(entry, true));

		Provider indirect = entry.indirect(entry.getLexicalForm(), 1,
				12, true);
		m_reschedule.replaceAllWith(indirect);
		m_reschedule.precalculate(entry);
		
		// An External owner cannot host the Temp, so the block goes after the plan head instead.
		if (m_owner.getClass() == External.class) {
			plan.insertAfter(temp, plan.head(), m_reschedule.getScope());
		} else {
			plan.insertAfter(temp, m_owner, m_reschedule.getScope());
		}

		return temp;
	}

	/**
	 * <p>
	 * Optimizes a <code>Restriction</code> by creating a <code>Temp</code>
	 * query block and inserting it immediately after the owner.
	 * </p>
	 *
	 * @param plan
	 *            An <code>ExecutionPlan</code> under optimization.
	 * @param current
	 *            The current <code>PlanStep</code> in the optimization pass.
	 *            This is the current <code>Restrict</code> step.
	 * @return The <code>PlanStep</code> at which the optimization pass should
	 *         continue.
	 */
	protected LogicalStep interleavedPreCalculate(ExecutionPlan plan,
			LogicalStep current) {
		Temp temp = new Temp();
		temp.assumeStepsOf(m_reschedule);

		Provider entry = (Provider) m_reschedule.getEntryPoint();
		temp.append(new Consume(entry, true));
		entry = entry.indirect(entry.getLexicalForm(), 1, 12, true);

		m_reschedule.replaceAllWith(entry);
		// Inserted at scope 0, unlike preCalculate, which uses the restriction's own scope.
		plan.insertAfter(temp, m_owner, 0);

		return temp;
	}

	/**
	 * <p>
	 * Switches to the interleaved form of the current scheduling type when the
	 * restriction set of the owner spans more than one <code>or</code> group.
	 * </p>
	 */
	protected void profileOwner() {
		RestrictionSet existing = m_schedulingState
				.getRestrictionsFor(m_owner);

		if (existing != null && existing.countOrGroups() > 1) {
			// Any type other than RESCHEDULING, including one already interleaved, becomes
			// INTERLEAVED_PRECALCULATION.
			m_schedulingType = (m_schedulingType == RESCHEDULING)
					? INTERLEAVED_RESCHEDULING
					: INTERLEAVED_PRECALCULATION;
		}
	}

	protected static PlanStep findStepAfterPredicate(PlanStep planStep) {
		assert planStep != null : "SchedulingOptimization::findStepAfterPredicate(): planStep is null.";

		PlanStep next = planStep.next();
		while (next != null) {
			// Skips physical steps and path-predicate Restricts. It stops at the first other
			// logical step and returns the step just before it. The assertion requires such a step
			// to exist after the given step.
			if (next.isLogical() && (((LogicalStep)next).getStepType() != Logical.RESTRICT || !((Restrict)next).isPathPredicate())) {
				break;
			}

			next = next.next();
		}

		assert next != null : "SchedulingOptimization::findStepAfterPredicate(): result should not be null!";
		return next.previous();
	}

	/**
	 * <p>
	 * Finds the first <code>or</code> block that follows the given
	 * <code>restriction</code>. This method searches for a restriction whose
	 * group's index is strictly greater than the specified restriction's
	 * group index.
	 * </p>
	 *
	 * @param r
	 *            The <code>Restrict</code> that identifies the group that
	 *            should be ignored in determining the result.
	 * @return The next <code>Restrict</code> after the specified one whose
	 *         group is strictly greater.
	 */
	protected static Restrict nextOrGroup(Restrict r) {
		assert r != null : "SchedulingOptimization::nextOrGroup(): restriction is null.";

		int g = r.getOrGroup();
		PlanStep next = r.next();
		
		while (next != null) {
			if (next.isLogical() && 
				((LogicalStep)next).getStepType() == Logical.RESTRICT &&
				((Restrict)next).getOrGroup() > g) {
				
				return (Restrict)next;
			}

			next = next.next();
		}

		return null;
	}

	protected Restrict cloneRestriction(Restrict r,
			RestrictionGroup restrictionGroup) {
		
		assert r != null : "SchedulingOptimization::cloneRestriction(): restriction is null.";
		assert restrictionGroup != null : "SchedulingOptimization::cloneRestriction(): restrictionGroup is null.";

		// The copy is owned by m_owner, which must therefore be a Provider. It ignores the stack
		// and is followed by an indirect provider one scope level deeper than itself.
		Restrict rNext = new Restrict(r.getLexical(), restrictionGroup,
				(Provider) m_owner, r.isPathPredicate());

		Provider first = (Provider) r.getEntryPoint();
		Provider steve = first.indirect(first.getLexicalForm(),
				0, 12, true);

		rNext.ignoreStack(true);
		rNext.setNext(steve);
		steve.setPrevious(rNext);
		steve.setScope(rNext.getScope() + 1);

		return rNext;
	}

	//
	// #endregion
}
