/*
 * Holds per-run state for one level-two optimization pass: option flags read once from the query
 * runtime, the provider currently being analysed, a queue of pending optimizations, pushdown state
 * grouped by queriable index, scheduling state and hash-join reuse. add fills the queue and
 * nextOptimization drains it. getPushdownState creates groups and associations lazily, so the
 * first request for a source registers it. registerHash and identifyPriorHash let a later hash
 * join find an earlier one by operand occurrence.
 */
package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.optimizer.pushdown.HashJoinOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushdownGroup;
import com.drabenix.xquery.optimizer.pushdown.PushdownSourceGroup;
import com.drabenix.xquery.optimizer.pushdown.PushdownState;
import com.drabenix.xquery.optimizer.pushdown.PushdownStateAssociation;
import com.drabenix.xquery.optimizer.scheduling.SchedulingState;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;

import java.util.HashMap;
import java.util.Map;

public class Level2OptimizerData implements OptimizerData {
	
	// whether or not pushdown should be performed on queries executed using this context
	protected boolean m_isPushdownEnabled;
	
	// context to indicate to analytical methods where they are positioned within the query plan
	protected Provider m_context;
		
	// pushdown source groups, keyed by queriable index
	protected IntObjectMap<PushdownSourceGroup> m_pushdownSourceGroups;
	/**
	 * Set to zero by the constructor.
	 */
	protected int m_pushdownStateCount;
	
	protected final SchedulingState m_schedulingState;

	// a list of optimizations that should be performed
	protected Optimization m_head;
	
	private PushdownGroup m_pushdownGroup;
	private Map<CharArrayReference, HashJoinOptimization> m_hashJoinsOptimized;
	private final boolean m_isShallowHashEnabled;
	private final boolean m_isHashSharingEnabled;
	private final OptimizationRecord m_optimizationRecord;
	
	// initialize all of the data structures 
	Level2OptimizerData(QueryRuntime queryRuntime, ExecutionPlan executionPlan, OptimizationRecord auditRecord) {
		
		assert queryRuntime != null : "Level2OptimizerData(): queryRuntime is null.";
		assert executionPlan != null : "Level2OptimizerData(): executionPlan is null.";

		// Pushdown defaults to enabled when the option is absent.
		try {
			m_isPushdownEnabled = XQueryOptions.getBooleanOption(queryRuntime, XQueryOptions.PUSHDOWN_ENABLED, true);
		} catch (TLException e) {
			// A failure while reading the option also leaves pushdown enabled rather than aborting
			// construction.
			m_isPushdownEnabled = true;
		}
		
		m_pushdownSourceGroups = new IntObjectMap();
		m_pushdownStateCount = 0;
		
		m_schedulingState = new SchedulingState();
		
		m_pushdownGroup = new PushdownGroup();
		
		// Both hash features stay enabled unless the matching disable option is present; any
		// value, even false, disables them.
		m_isShallowHashEnabled = queryRuntime.getOption(XQueryOptions.DISABLE_SHALLOW_HASH) == null;
		m_isHashSharingEnabled = queryRuntime.getOption(XQueryOptions.DISABLE_HASH_SHARING) == null;

		m_optimizationRecord = auditRecord;
	}
	
	public final OptimizationRecord getOptimizationRecord() {
		return m_optimizationRecord;
	}
	
	public final boolean isPushdownEnabled() {
		return m_isPushdownEnabled;
	}
	
	public final Provider getCurrentContext() {
		return m_context;
	}
	
	public final void setCurrentContext(final Provider context) {
		m_context = context;
	}
	
	/**
	 * Returns the current head and advances to its successor. Once the queue is empty, null is
	 * returned and the head stays null.
	 */
	public final Optimization nextOptimization() {
		Optimization result = m_head;
		if (m_head != null) {
			m_head = m_head.next();
		}
		return result;
	}
	
	/**
	 * The first optimization becomes the head, and later ones are handed to the head's add method,
	 * so the queue never moves to a different head here.
	 */
	public final void add(final Optimization optimization) {
		
		assert optimization != null : "Level2OptimizerData::add(): optimization is null.";
		
		if (m_head != null) {
			// add this optimization to the list
			m_head.add(optimization);
		}
		else {
			m_head = optimization;
		}
		
	}
	
	/**
	 * Looks up the group for the source's queriable index. An unknown index creates a new group,
	 * adds the source and stores the group. A known group returns existing state for a seen
	 * source, or adds the source to obtain fresh state.
	 */
	public final PushdownState getPushdownState(final Source source) {
		
		PushdownState result;
		
		Integer index = new Integer(source.getQueriableIndex());
			
		if (m_pushdownSourceGroups.containsKey(index)) {

			PushdownSourceGroup group = m_pushdownSourceGroups.get(index);
			
			if (group.exists(source)) {
				
				result = group.getPushdownState(source);
			}
			else {
				
				PushdownStateAssociation association = group.addSource(source);
				
				result = association.getState();
			}
		}
		else {
			
			// The new group is given the whole group map, not only its own entry.
			PushdownSourceGroup group = new PushdownSourceGroup(m_pushdownSourceGroups);
			
			PushdownStateAssociation association = group.addSource(source);
			
			m_pushdownSourceGroups.put(index, group);
			
			result = association.getState();
		}
		
		return result;
	}
	
	public final SchedulingState getSchedulingState() {
		return m_schedulingState;
	}
	
	public final PushdownGroup getPushdownGroup() {
		return m_pushdownGroup;
	}
	
	/**
	 * Yields null when the occurrence is null or when no hash has been registered yet, because the
	 * map is built lazily.
	 */
	public final HashJoinOptimization identifyPriorHash(final CharArrayReference operandOccurrence) {
		HashJoinOptimization result = null;
		if (operandOccurrence != null && m_hashJoinsOptimized != null) {
			result = m_hashJoinsOptimized.get(operandOccurrence);
		}
		return result;
	}
	
	/**
	 * The map is created on first registration. An optimization whose identify() gives null is not
	 * stored, and a second one with an equal key replaces the first.
	 */
	public final void registerHash(final HashJoinOptimization optimization) {
		if (m_hashJoinsOptimized == null) {
			m_hashJoinsOptimized = new HashMap<CharArrayReference, HashJoinOptimization>();			
		}
		CharArrayReference operandOccurrence = optimization.identify();
		if (operandOccurrence != null) {
			m_hashJoinsOptimized.put(operandOccurrence, optimization);
		}
	}
	
	public final boolean isShallowHashEnabled() {
		return m_isShallowHashEnabled;
	}
	
	public final boolean isHashSharingEnabled() {
		return m_isHashSharingEnabled;
	}
	
}
