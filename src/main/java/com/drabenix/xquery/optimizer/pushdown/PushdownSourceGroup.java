/*
 * Maps each source in a group to its own pushdown state: addSource creates the state, the lookups
 * read it, and notifyPushJoinUsage passes the notice on to every state.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.util.IntObjectMap;
import com.drabenix.xquery.plan.physical.Source;

import java.util.HashMap;
import java.util.Map;

public class PushdownSourceGroup
{

	protected final Map<Source, PushdownStateAssociation> m_associations;
	/**
	 * Shared across all groups; this class only hands it to each new state.
	 */
	protected final IntObjectMap<PushdownSourceGroup> m_allPushdownGroups;

	public PushdownSourceGroup(
			IntObjectMap<PushdownSourceGroup> allPushdownGroups)
	{
		m_allPushdownGroups = allPushdownGroups;
		m_associations = new HashMap<Source, PushdownStateAssociation>();
	}

	public PushdownStateAssociation addSource(Source source)
	{
		// With assertions off, a duplicate source replaces the earlier association and its state.
		assert (!m_associations.containsKey(source)) : "PushdownSourceGroup::addSource(): Source already exists";
		PushdownState pushdownState = new PushdownState(this, m_allPushdownGroups);
		PushdownStateAssociation association = new PushdownStateAssociation(source, this, pushdownState);
		m_associations.put(source, association);
		return association;
	}

	public PushdownState getPushdownState(Source source)
	{
		// With assertions off, an unknown source makes get return null and the getState call throw
		// a NullPointerException.
		assert (m_associations.containsKey(source)) : "PushdownSourceGroup::getPushdownState(): source doesn't exists";
		return m_associations.get(source).getState();
	}

	public boolean exists(Source source)
	{
		return m_associations.containsKey(source);
	}

	public void notifyPushJoinUsage()
	{
		for (PushdownStateAssociation association : m_associations.values())
		{
			PushdownState state = association.getState();
			state.notifyPushJoinUsage();
		}
	}

}
