/*
 * Keeps a process-wide map from session id to the set of QueryContext objects running in that
 * session, so all queries of a session can be cancelled together. register and deregister maintain
 * the map, and cancel walks one session's set. All three are static and synchronized on the class,
 * so the shared map and its sets are only touched under that lock.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.xquery.QueryContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>Maintains a mapping from user session to queries running in the session,
 * to support cancel operations.</p>
 */

public final class QuerySessionManager {
    /**
     * Keyed by CharArrayReference, so lookups rely on its equals and hashCode; a key stays present
     * only while its set holds at least one context.
     */
    private static final Map<CharArrayReference, Set<QueryContext>> SESSION_MAP = new HashMap<>();

    private QuerySessionManager() {
    }



    public static synchronized void register(final CharArrayReference sessionId,
                                             final QueryContext queryContext) {
        Set<QueryContext> queryContexts = SESSION_MAP.get(sessionId);
        if (queryContexts == null) {
            queryContexts = new HashSet<QueryContext>();
            SESSION_MAP.put(sessionId, queryContexts);
        }
        queryContexts.add(queryContext);
    }

    public static synchronized void deregister(final CharArrayReference sessionId,
                                               final QueryContext queryContext) {
        final Set<QueryContext> queryContexts = SESSION_MAP.get(sessionId);
        if (queryContexts != null) {
            final boolean removed = queryContexts.remove(queryContext);
            // Dropping the key once its last query leaves keeps finished sessions out of the map;
            // a context that was not registered changes nothing.
            if (removed && queryContexts.isEmpty()) {
                SESSION_MAP.remove(sessionId);
            }
        }
    }

    public static synchronized boolean cancel(final CharArrayReference sessionId) {
        boolean retval = false;
        final Set<QueryContext> queryContexts = SESSION_MAP.get(sessionId);
        if (queryContexts != null) {
            // Returns true when the session had at least one registered query, even if no query
            // had an execution stack to cancel; the entries stay registered until deregistered.
            retval = !queryContexts.isEmpty();
            for (final Iterator<QueryContext> iterator = queryContexts.iterator(); iterator.hasNext(); ) {
                final QueryContext queryContext = iterator.next();
                final ExecutionStack executionStack = queryContext.getExecutionStack();
                if (executionStack != null) executionStack.cancel();
            }
        }
        return retval;
    }
}
