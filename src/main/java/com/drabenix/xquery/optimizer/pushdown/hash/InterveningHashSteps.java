package com.drabenix.xquery.optimizer.pushdown.hash;

import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.PlanSteps;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.IgnoreEmpty;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the plan step, disposition, in-scope, join refinement
 * and blocking logical planning steps to consider during migration
 * into an inverted cached fragment.
 *
 */
public class InterveningHashSteps extends PlanSteps {

	/**
	 * Holds every Restrict found between start and end, in plan order; stays null when there are
	 * none, which mapControlFlow and hasRestrictions test for.
	 */
	private List m_restrictions;
	private CacheJoin m_cacheJoin;
	/**
	 * Set only when a same-scope cached child reference is found; otherwise getCacheRoot falls
	 * back to the join itself.
	 */
	private CacheReference m_cacheRoot;
	private boolean m_hasJoinRestrictions;
	private boolean m_hasBlockingLogicalSteps;
	private boolean m_hasPushdownRestrictions;

	public InterveningHashSteps(final CacheJoin cacheJoin,
								final PlanStep start, final PlanStep end) {
		super(start, end);
		m_cacheJoin = cacheJoin;
		// Profiling runs once here, so flags reflect the steps as they were at construction and
		// are not refreshed by later appends or replacements.
		profile();
	}

	public final Cached getCacheRoot() {
		return (m_cacheRoot != null) ? m_cacheRoot : m_cacheJoin;
	}

	public final boolean hasJoinRestrictions() {
		return m_hasJoinRestrictions;
	}

	/**
	 * Wires each restriction's fail and succeed targets, then hangs an empty-tolerant NOP after
	 * the first restriction and adds it to these steps.
	 */
	public final void mapControlFlow(final ExecutionPlan plan) {
		if(m_restrictions != null) {
			int count = m_restrictions.size();
			if(count == 1) {
				/*
				 * Single restrict pass to next logical step at same scope
				 * otherwise skip around the pushdown steps outside of scope
				 */
				final Restrict restrict = (Restrict)m_restrictions.get(0);
				restrict.failTo(plan, restrict.getContextStep(), true);
			} else {
				// FIXME : need to handle logical relationship of or groups, consider negations!
				Restrict restrict = (Restrict)m_restrictions.get(0);
				Restrict nextRestrict;
				Provider contextStep;

				for(int i = 1; i < count; i++) {
					nextRestrict = (Restrict)m_restrictions.get(i);
					contextStep = restrict.getContextStep();
					/*
					 * Handle frequent case of differing context
					 * earlier we ensure that break on value join
					 * this gives us at least restricts with span matches
					 */
					if(contextStep != nextRestrict.getContextStep())
						restrict.failTo(plan, contextStep, true);
					else {
						// A lower or group followed by a higher one means the later group is an
						// alternative, so success skips past the restrictions to the next
						// same-scope step.
						if(restrict.getOrGroup() < nextRestrict.getOrGroup())
							restrict.succeedTo(plan, nextAtSameScope(nextRestrict));
						else 
							restrict.failTo(plan, contextStep, true);
					}
					// Each restriction is wired relative to its successor; the last one has none
					// and is handled after the loop.
					restrict = nextRestrict;
				}
				/*
				 * Always move restrict to next step from sequence
				 */
				assert(restrict != null);
				restrict.failTo(plan, restrict.getContextStep(), true);
			}

			/*
			 * Restrictions are anchored to a provider, if just one
			 * then that is our point for insertion. We always insert
			 * before any refinement restrictions
			 */
			final Restrict selectRoot = (Restrict)m_restrictions.get(0);
			// The NOP wrapped in IgnoreEmpty follows the first restriction, so it sits before any
			// later refinement restrictions.
			final NOP nop = new NOP();
			plan.insertAfter(new IgnoreEmpty(nop), selectRoot);
			append(nop);
		}
	}

	/**
	 * Replaces cached steps that came from the given clone with fresh cached copies, walking
	 * backwards from the last step down to the step before start.
	 */
	public final void localize(final ExecutionPlan plan, final CacheProvider clone) {
		final PlanStep root = start().previous();

		// FIXME : handle cloned steps that are not branch entries!
		boolean fixed = false;
		int scope = clone.getScope();
		for(PlanStep planStep = last();
			planStep != root; planStep = planStep.previous()) {
			if(!planStep.isLogical() &&
				((PhysicalStep)planStep).isProvider() &&
				((Provider)planStep).isCached()) {
				final Cached cached = (Cached)planStep;
				// Matched by identity, so only steps whose originator is this exact clone are
				// rewritten.
				if(cached.getOriginator() == clone) {
					CacheProvider localize = null;
					/*
					 * Split to restore scope when we use clone directly
					 * need this when the fragment is scoped to a context
					 * critical for 'following-sibling' and 'following'
					 */
					if(!fixed) {
						// Only the first matching step found, which is the latest in plan order,
						// at the clone's own scope reuses the clone; every other match gets a null
						// localize argument.
						if(cached.getScope() == scope) {
							localize = clone;
							fixed = true;
						}
					}
					planStep = cached.getCached(true, localize);
					// planStep now points at the replacement, so the loop continues from that
					// step's previous link.
					replace(plan, cached, planStep);
				}
			}
		}
	}

	public final boolean hasBlockingLogicalSteps() {
		return m_hasBlockingLogicalSteps;
	}

	/**
	 * True if any physical step has disposition 'p' or at least one Restrict was collected.
	 */
	public final boolean hasRestrictions() {
		return m_hasPushdownRestrictions ||
				((m_restrictions != null) && !m_restrictions.isEmpty());
	}

	/*
	 * Private Methods
	 */

	private void profile() {
		int scope = m_cacheJoin.getScope();
		PlanStep planStep;
		for(Iterator i = iterator(); i.hasNext();) {
			planStep = (PlanStep)i.next();
			if(planStep.isLogical()) {
				if(((LogicalStep)planStep).getStepType() == Logical.RESTRICT) {
					if(m_restrictions == null)
						m_restrictions = new ArrayList();
					m_restrictions.add(planStep);
					if(((Restrict)planStep).isJoinRestriction())
						m_hasJoinRestrictions = true;
				} else {
					m_hasBlockingLogicalSteps = true;
				}
			} else {
				// Accumulates with or, so one pushdown step is enough to keep the flag set.
				m_hasPushdownRestrictions |= (planStep.getDisposition() == 'p');
				if((planStep.getScope() == scope) && ((PhysicalStep)planStep).isProvider()) {
					Provider p = (Provider)planStep;
					/*
					 * We only care about a connected child refinement
					 * cache if that connected refinement cache is itself
					 * an inverted index reference, otherwise we can ignore
					 * it, even when the descendant blocks scope!!!<br>
					 * - (todo: multiple refinement fragments!)
					 */
					if(p.isRefinable() && p.isCached() &&
						((Refinable)planStep).isChildReference()) {
						assert(planStep instanceof CacheReference);
						// A later matching reference overwrites an earlier one, so the last one in
						// iteration order wins.
						m_cacheRoot = (CacheReference)planStep;
					}
				}
			}
		}
	}

	/**
	 * Finds the first step after beforeStep at the same scope that is not a Restrict; if none
	 * exists, a NOP at that scope is appended so a target always exists.
	 */
	private PlanStep nextAtSameScope(PlanStep beforeStep) {
		final int onScope = beforeStep.getScope();
		PlanStep step = beforeStep.next();
		while((step != null) && ((step.getScope() != onScope) ||
							(step.isLogical() &&
							(((LogicalStep)step).getStepType() == Logical.RESTRICT))))
			step = step.next();
		
		if(step == null) {
			step = new NOP();
			step.setScope(onScope);
			append(step);
		}
		return step;
	}

}
