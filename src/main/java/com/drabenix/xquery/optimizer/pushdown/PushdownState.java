package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Stack;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.RestrictionProfile;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

import java.util.List;

/**
 * Pushdown state is used to tally information gathered during
 * pushdown analysis but before pushdown actually occurs.
 */
public class PushdownState {
	
	//Masks
	public static final int CACHE_LAYER = 0x1;
	/**
	 * The two layer masks are distinct bits, so m_wasPushDownComplete can hold both at once;
	 * starting value 0x3 means complete on both layers.
	 */
	public static final int QUERIABLE_LAYER = 0x2;
	
	/**
	 * Candidates in push order; invalidateRestrictions empties it, and the loops here read it
	 * without removing entries.
	 */
	protected final Stack<Optimization> m_restrictions = new Stack<Optimization>();
	
	/**
	 * Set if the pushdown was complete for all queriables affected
	 */
	protected int m_wasPushDownComplete = CACHE_LAYER | QUERIABLE_LAYER;

	// Are we only able to perform joins on one data provider with another? If so
	// we'll store the references to the second data source
	private Join m_firstJoin;				// The "first" data source in a join will be this one.
	private boolean m_usesHash = false;
	private Source m_source1, m_source2;	// data sources of the joins
	protected PushdownSourceGroup m_sourceGroup; // current source group
	private boolean m_tooManySources = false; // we can't have more than two data sources if we want to use hash lookups since then the resulting hash-join will not be uniquely identifiable
	private boolean m_includesPushdownRestrictions;
	private boolean m_usesPushJoin;
	private boolean m_atLeastOnePartialPushdown ;
	
	/**
	 * Keyed by queriable index, so a push join can reach the source groups of both of its
	 * providers.
	 */
	protected final IntObjectMap<PushdownSourceGroup> m_allPushdownGroups;

	/**
	 * Constructor.
	 * 
	 * @param sourceGroup The 'current' source group for this pushdown state
	 */
	public PushdownState(PushdownSourceGroup sourceGroup, IntObjectMap<PushdownSourceGroup> allPushdownGroups) {
		m_sourceGroup = sourceGroup;
		m_allPushdownGroups = allPushdownGroups;
		m_atLeastOnePartialPushdown = false;
	}

	/**
	 * Invalidate the pushdown restrictions in this stack
	 */
	public final void invalidateRestrictions() {
		while (!m_restrictions.isEmpty())
			m_restrictions.pop().invalidate();
	}
	
	/**
	 * @param candidateParentRestrictionGroup  Ancestor restriction group.
	 * 
	 * Invalidates all candidate restrictions which are associated
	 * with an ancestor restriction.
	 */
	public final void invalidate(RestrictionGroup candidateParentRestrictionGroup) {
		for (Optimization cRestriction : m_restrictions) {
			LogicalStep logicalStep = cRestriction.getLogicalStep();
			if (logicalStep != null && logicalStep.getStepType() == Logical.RESTRICT) {
				RestrictionGroup baseRestrictionGroup = (((Restrict) logicalStep).getGroup());
				if (baseRestrictionGroup == candidateParentRestrictionGroup)
					cRestriction.invalidate();				
			}
		}
	}

	/**
	 * Add a restriction to the queue
	 */
	public final void addPushdownCandidate(Optimization candidate, int layer) {
		assert(candidate != null) : "PushdownState::addPushdownCandidate(): optimization is null.";

		// The first candidate marked for partial pushdown flips the flag once; if it spans several
		// condition sets, every earlier candidate is marked too.
		if (!m_atLeastOnePartialPushdown && candidate.isMarkedForPartialPushdown()) {
			m_atLeastOnePartialPushdown = true;
			
			if (candidate.withinMultipleConditionSets()) {
				for (Optimization opt : m_restrictions) {
					opt.markForPartialPushdown();
				}
			}
		} 
		
		// From then on, each new candidate in several condition sets is marked as partial before
		// it is pushed.
		if (m_atLeastOnePartialPushdown && (candidate.withinMultipleConditionSets())) {
			candidate.markForPartialPushdown();
		}
				
		m_restrictions.push(candidate);
		
		// Once a push join has been seen, each new candidate re-marks the whole stack, including
		// itself, since it was pushed just above.
		if (m_usesPushJoin) {
			notifyPushJoinUsage();
		} else if (candidate instanceof PushJoinOptimization) {
			PushJoinOptimization pushJoin = (PushJoinOptimization) candidate;
			
			int innerPartitionId = pushJoin.getInnerProvider().getQueriableIndex();
			int outerPartitionId  = pushJoin.getOuterProvider().getQueriableIndex();

			//mark that there is a push join in this current state
			m_usesPushJoin = true;
			
			// The inner group is dereferenced without a check, so its index must be in the map;
			// the outer group may be absent.
			PushdownSourceGroup inner = m_allPushdownGroups.get(innerPartitionId);
			PushdownSourceGroup outer  = m_allPushdownGroups.get(outerPartitionId);

			inner.notifyPushJoinUsage();
			if (outer != null) {
				outer.notifyPushJoinUsage();
			}
			notifyPushJoinUsage();
		}
		
		// Only the queriable layer is recorded here. ANDing with 0x2 clears the cache bit, so
		// after this only QUERIABLE_LAYER can still read as complete.
		if (layer == QUERIABLE_LAYER) {
			m_wasPushDownComplete &= layer;
			m_includesPushdownRestrictions = true;
		}
	}
	
	public void notifyPushJoinUsage() {
		m_usesPushJoin = true;		
		for (Optimization opt : m_restrictions) {
			opt.markForPartialPushdown();
		}		
	}

	/**
	 * Tells us whether we are performing one query but many hash lookups (one for each row of data in
	 * the other document). This is better than n*m query complexity. Otherwise we have a single document
	 * for only one dimension and one query being issued to it. Many queries over n*m size.
	 * 
	 * @return the m_usesHash
	 */
	public boolean usesHash() {
		return m_usesHash;
	}

	/**
	 * Check the pushdown status
	 */
	public final boolean wasPushDownComplete(int layer) {
		// True when any bit of the given mask is still set, e.g. layer 0x3 with state 0x2 gives
		// true.
		return (layer & m_wasPushDownComplete) != 0;
	}
	
	/**
	 * Reset the pushdown state
	 */
	public final void reset() {
		// m_usesHash, m_usesPushJoin, m_includesPushdownRestrictions and the partial-pushdown flag
		// are not cleared here.
		m_wasPushDownComplete = CACHE_LAYER | QUERIABLE_LAYER;
		m_restrictions.clear();
		m_firstJoin = null;
		m_source1 = m_source2 = null;
		m_tooManySources = false;
	}
	
	/**
	 * Indicate that near the end of pushdown discovery
	 * we find that a pushdown could not be made after all
	 */
	public final void notPushed(RestrictionProfile profile, int layer) {
		// Clears the given layer's bit. Restrictions are dropped only when no layer is complete
		// and the profile has a nonzero OR group.
		m_wasPushDownComplete &= ~layer;
		if (profile.getOrGroup() != 0 && (m_wasPushDownComplete == 0)) {
			invalidateRestrictions();
		}
	}
	
	
	/**
	 * Linked list of independent-document and dependent-cache-join pairs. Each cache join may be
	 * tied to only one document.
	 */
	static class Join {
		private LoadDocument m_independent;
		private CacheJoin m_dependent;
		private Join m_next;

		private Join(LoadDocument independent, CacheJoin dependent) {
			m_independent = independent;
			m_dependent = dependent;
		}
		
		/**
		 * A known dependent with a different independent fails; an unknown pair is appended at the
		 * tail and accepted.
		 */
		protected boolean check(LoadDocument independent, CacheJoin dependent) {
			if (m_dependent == dependent) {
				return m_independent == independent;
			} else if (m_next != null)
				return m_next.check(independent, dependent);
			m_next = new Join(independent, dependent);
			return true;
		}
		
	}
	
	/**
	 * Simplified entry point for binary operator pushdowns (outside of
	 * predicates) where we assume only one side is relevant to Cache
	 * retrieval.
	 */
	public boolean areJoinable(Provider relevantLeft, CacheReference relevantRight) {
		Provider origin = (Provider)relevantLeft.getOrigin();
		CacheJoin joiner = (CacheJoin) relevantRight.getOriginator();
		
		// A cached origin is resolved to the document it caches
		LoadDocument independent = (LoadDocument) (origin.isCached() ? ((Cached)origin).getCached(false, null) : origin);
		
		if (m_firstJoin != null) {
			return m_firstJoin.check(independent, joiner);
		}
		
		m_firstJoin = new Join(independent, joiner);

		return true;
	}
		
	/** 
	 * Records the distinct sources of the list. Once more than two
	 * sources have been seen and the threshold is positive, the
	 * restrictions are invalidated.
	 */
	public boolean tripleSource(List<Source> list, int maxRestrictionThreshold) {
	
		// Sources are compared by identity. After a third distinct source is seen, later lists are
		// not scanned.
		if (!m_tooManySources && !list.isEmpty())
			for(Source s : list) {				
				if(s == m_source1) {
					// already recorded
				} else if(m_source1 == null) {
					m_source1 = s;
				} else  if(s == m_source2) {
					// already recorded
				} else {
					if(m_source2 == null)
						m_source2 = s;
					else
						m_tooManySources = true;
				}
			}
		
		// With a threshold of zero or less, too many sources is recorded but nothing is
		// invalidated.
		if (m_tooManySources && maxRestrictionThreshold > 0) {
			invalidateRestrictions();
			return true;		// hit the limit
		}
		return false;			// keep on going
	}
	
	public final boolean containsPushdownRestrictions() {
		return m_includesPushdownRestrictions;
	}

	/**
	 * Is a pushdown possible at more than one query path point?
	 * NOTE: Be sure to reset the pushdown state before calling this method.
	 * @return True, if push down is supported
	 */
	public final boolean isPushdownAtMultiplePathPoints() {

		// Scans from peek(0) upward and stops at the first non-null context that is the same
		// object as the first one found.
		boolean tooDeep = false;

		// check the current state of this push thing too
		int restrictsSize = m_restrictions.getSize();
		Provider path = null;
		for(int i=0;
			 !tooDeep && i<restrictsSize;
			 i++) {

			Optimization opt = m_restrictions.peek(i);

		   // be sure we're not at multiple dimension points recursively
		   Provider existingPathPoint = opt.getContext();
		   if(path == null)
		   	path = existingPathPoint;
		   else if(existingPathPoint != null)
		   	tooDeep = (existingPathPoint == path);
		}

		return tooDeep;
	}		
	
	

}
