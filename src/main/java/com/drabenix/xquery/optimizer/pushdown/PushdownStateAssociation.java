package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.plan.physical.Source;

/**
 * Associates a source with its corresponding source group
 * and pushdown state.
 */
public class PushdownStateAssociation {	
	/**
	 * Public fields, so they may be replaced without the getters.
	 */
	public PushdownSourceGroup m_sourceGroup;
	public Source m_source;
	public PushdownState m_state;
	

	/**
	 * Constructor.
	 */
	public PushdownStateAssociation(Source source, PushdownSourceGroup sourceGroup, PushdownState state) {
		// No argument is checked; null values are stored as given.
		m_source = source;
		m_sourceGroup = sourceGroup;
		m_state = state;
	}
	
	/**
	 * Retrieves the source.
	 */
	public Source getSource() {
		return m_source;
	}

	/**
	 * Retrieves the state
	 */
	public PushdownState getState() {
		return m_state;
	}
}
