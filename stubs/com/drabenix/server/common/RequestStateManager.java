// Stand-in for the database server's per-request state (host program, not available here).
package com.drabenix.server.common;

import com.drabenix.server.session.Session;

/**
 * Holds the session of the request the current thread serves.
 */
public final class RequestStateManager
{
    private static final ThreadLocal<Session> s_session = new ThreadLocal<Session>();

    private RequestStateManager()
    {
    }

    /**
     * Makes the session the one of the current thread's request.
     */
    public static void setSession(Session session)
    {
        s_session.set(session);
    }
}
