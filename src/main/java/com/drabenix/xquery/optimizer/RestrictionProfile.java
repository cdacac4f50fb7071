package com.drabenix.xquery.optimizer;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape of a restriction as the optimizer sees it: the disposition letters of the steps in its
 * scope (e.g. "Csc?" for a path compared with a constant), the sources its operands come from, and
 * the providers before it that it depends on. Built by <code>profile()</code>, or on first use.
 */
public class RestrictionProfile {

	/** Dispositions left out of the profile string: verifications and no-operations. */
	private static final BitVector IGNORED = new BitVector();

	static {
		// A character code is used as the bit index, so each disposition letter takes one bit.
		IGNORED.set('V');
		IGNORED.set('0');
	}

	private final Restrict m_restriction;

	private CharArrayReference m_profile;
	private List<Source> m_sources;
	// the providers before the restriction that steps in its scope refer to
	private List<Provider> m_dependencies;
	private Provider m_properContext;

	public RestrictionProfile(final Restrict restriction) {
		assert restriction != null : "RestrictionProfile(): restriction is null.";
		m_restriction = restriction;
	}

	/**
	 * (Re)builds the profile from the steps now in the restriction's scope.
	 */
	public final void profile() {
		// Fresh lists on every call, so that a reprofile after the plan changes drops the sources
		// and dependencies of steps that have left the scope.
		m_sources = new ArrayList<Source>();
		m_profile = m_restriction.profile(IGNORED, m_sources);
		m_dependencies = new ArrayList<Provider>();
		m_properContext = null;
		final int scope = m_restriction.getScope();
		// The scope is the run of steps after the restriction with a deeper scope. The first step
		// at the same or a shallower scope ends it.
		for (PlanStep step = m_restriction.next(); step != null && step.getScope() > scope; step = step.next()) {
			if (step.isPhysical() && ((PhysicalStep) step).isProvider()) {
				final Provider provider = (Provider) step;
				addDependency(provider.getActual());
				// an indirection refers to the provider it reads, which may lie before the restriction
				addDependency(actual(indirectTarget(provider)));
				if (provider.isRefinable()) {
					final Refinable parent = ((Refinable) provider).getParent();
					if (parent != null)
						addDependency(parent.getActual());
				}
			}
		}
		// the latest dependency is the one the restriction can be evaluated at
		for (Provider dependency : m_dependencies) {
			// Each dependency that comes after the current pick replaces it, so the one no other
			// follows is kept.
			if (m_properContext == null || m_properContext.precedes(dependency))
				m_properContext = dependency;
		}
		// When nothing before the restriction is referenced, the restriction falls back to its own
		// context step.
		if (m_properContext == null)
			m_properContext = actual(m_restriction.getContextStep());
	}

	private void addDependency(final Provider provider) {
		// Providers that don't precede the restriction are skipped, and so are duplicates.
		if (provider != null && provider.precedes(m_restriction) && !m_dependencies.contains(provider))
			m_dependencies.add(provider);
	}

	private void ensureProfiled() {
		// The profile is built once. Later changes to the plan are not seen until profile() is
		// called again.
		if (m_profile == null)
			profile();
	}

	/** The provider an indirect reference reads; null for a reference not yet under a parent. */
	private static Provider indirectTarget(final Provider provider) {
		Provider p = provider;
		// Climbs the parents of indirect references until it reaches a direct one or a
		// non-reference, then resolves that.
		while (p instanceof AbstractReference && !((AbstractReference) p).isDirect()) {
			final Refinable parent = ((AbstractReference) p).getParent();
			if (parent == null)
				return null;
			p = parent;
		}
		return p.resolveIndirect();
	}

	private static Provider actual(final Provider provider) {
		return (provider != null) ? provider.getActual() : null;
	}

	/** Returns the disposition letters of the steps in the restriction's scope. */
	public final CharArrayReference getProfile() {
		ensureProfiled();
		return m_profile;
	}

	/** Returns the distinct sources the restriction's operands come from. */
	public final List<Source> getSources() {
		ensureProfiled();
		return m_sources;
	}

	public final int getOrGroup() {
		return m_restriction.getOrGroup();
	}

	/**
	 * Returns the provider the restriction belongs to: the latest provider before it that a step
	 * in its scope refers to, else its context step.
	 */
	public final Provider getProperContext() {
		ensureProfiled();
		return m_properContext;
	}

	/** Answers if the restriction tests a position ('@': position() or last()). */
	public final boolean containsPositionTest() {
		return indexOf('@') >= 0;
	}

	/** Answers if the restriction compares operands of two or more sources. */
	public final boolean isJoinRestriction() {
		return getSources().size() > 1;
	}

	/** Answers if the restriction compares two operands of one and the same source. */
	public final boolean isSelfJoin() {
		final PhysicalStep step = m_restriction.extract(false, '?');
		if (!(step instanceof Compare))
			return false;
		final Compare compare = (Compare) step;
		if (compare.getLeftHandSide() == null || compare.getRightHandSide() == null)
			return false;
		final Source origin = compare.getLeftHandSide().getOrigin();
		// Two MULTI_SOURCED sides do not count as one source.
		return origin != null && origin != Source.MULTI_SOURCED && origin == compare.getRightHandSide().getOrigin();
	}

	/**
	 * Answers if the restriction sits, at some depth, in the scope of another restriction.
	 */
	public final boolean isNestedRestriction() {
		int bound = m_restriction.getScope();
		// Walks backwards. A step with a scope shallower than the bound encloses the restriction,
		// and the bound then drops to that scope, so each enclosing level is checked once. The
		// walk stops at scope 0.
		for (PlanStep step = m_restriction.previous(); step != null && bound > 0; step = step.previous()) {
			if (step.getScope() < bound) {
				if (isRestrict(step))
					return true;
				bound = step.getScope();
			}
		}
		return false;
	}

	/** Answers if other restrictions sit in the restriction's scope. */
	public final boolean hasNestedRestrictions() {
		final int scope = m_restriction.getScope();
		for (PlanStep step = m_restriction.next(); step != null && step.getScope() > scope; step = step.next()) {
			if (isRestrict(step))
				return true;
		}
		return false;
	}

	/**
	 * Answers if the restriction stands after a later context than it needs, i.e. its proper
	 * context precedes its context step.
	 */
	public final boolean isImproperlyScheduled() {
		final Provider proper = getProperContext();
		final Provider context = actual(m_restriction.getContextStep());
		// Missing or equal contexts never count as improper.
		return proper != null && context != null && proper != context && proper.precedes(context);
	}

	/**
	 * Answers if every provider the restriction depends on, other than its proper context, comes
	 * before <code>step</code> (so its values are known there).
	 */
	public final boolean allStepsPrecede(final PlanStep step) {
		ensureProfiled();
		for (Provider dependency : m_dependencies) {
			// The proper context is exempt, and so is step itself.
			if (dependency != m_properContext && dependency != step && !dependency.precedes(step))
				return false;
		}
		return true;
	}

	private int indexOf(final char disposition) {
		final CharArrayReference profile = getProfile();
		for (int i = 0, length = profile.length(); i < length; i++) {
			if (profile.charAt(i) == disposition)
				return i;
		}
		return -1;
	}

	private static boolean isRestrict(final PlanStep step) {
		return step.isLogical() && ((LogicalStep) step).getStepType() == Logical.RESTRICT;
	}

}
