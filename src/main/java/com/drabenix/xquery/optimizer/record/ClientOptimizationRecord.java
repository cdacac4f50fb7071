/*
 * Reports optimizer events to the query runtime as info messages, optionally limited to a set of
 * optimization names. The names come either from the whitespace-separated
 * track-optimization-filter option or from the single name given to the second constructor. A null
 * set lets every name through.
 */
package com.drabenix.xquery.optimizer.record;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.optimizer.OptimizationRecord;

import java.util.HashSet;
import java.util.Set;

public class ClientOptimizationRecord implements OptimizationRecord {

    private final QueryRuntime m_queryRuntime;
    /**
     * Null only when the filter option is absent, meaning no filtering; an option holding only
     * whitespace yields an empty set, which suppresses every event.
     */
    private final Set m_filter;

    public ClientOptimizationRecord(final QueryRuntime queryRuntime) {
        assert queryRuntime != null : "ClientOptimizationRecord(): queryRuntime is null.";
        m_queryRuntime = queryRuntime;
        m_filter = buildFilters(queryRuntime);
    }

    public ClientOptimizationRecord(final QueryRuntime queryRuntime,
    								final String optimization) {
        assert queryRuntime != null : "ClientOptimizationRecord(): queryRuntime is null.";
        m_queryRuntime = queryRuntime;
        m_filter = new HashSet();
        m_filter.add(optimization);
    }

	/**
	 * Accepts every code; selection happens by optimization name in the two event methods instead.
	 */
	public final boolean isOfInterest(final int code) {
		return true;
	}

	public final void onOptimization(final String optimization, final CharSequence expression,
									final int code, final Object reason) throws TLException {
		// The reason fills the message's additional slot with nothing after it, so the message's
		// reason text is just the reason.
		if((m_filter == null) || m_filter.contains(optimization))
			m_queryRuntime.info(new OptimizationMessage(false, optimization, expression, reason, null));
	}

	public final void onBlockedOptimization(final String optimization, final CharSequence expression,
											final int code, final Object reason, final Object blocker) throws TLException {
		// Here the blocker is appended after the reason, giving reason text like 'reason blocker'.
		if((m_filter == null) || m_filter.contains(optimization))
			m_queryRuntime.info(new OptimizationMessage(true, optimization, expression, reason, blocker));
	}

    /*
     * Private Methods
     */

    private Set buildFilters(final QueryRuntime queryRuntime) {
    	final CharArrayReference filter = queryRuntime.getOption(XQueryOptions.TRACK_OPTIMIZATION_FILTER);
    	Set filters = null;
    	if(filter != null) {
    		filters = new HashSet();
    		final int filterLength = filter.length();
    		final char[] filters2Source = filter.getArray();
    		final int filterOffset = filter.getOffset();
    		// For '  alpha beta' a run starts at 2 and stops at the space at 7, adding 'alpha';
    		// the next starts at 8 and adds 'beta' when i reaches 12.
    		for(int i = 0; i < filterLength; i++) {
    			if(!CharacterClasses.isWhitespace(filter.charAt(i))) {
    				final int start = i;
    				while((++i < filterLength) &&
						!CharacterClasses.isWhitespace(filter.charAt(i))) {
					}
    				filters.add(new String(filters2Source, filterOffset+start, i-start));
    			}
    		}
    	}
    	return filters;
    }

}
