// Stand-in for the database server's list of active sessions (host program, not available here).
package com.drabenix.server.session;

import com.drabenix.error.server.ActiveSessionListFullException;

import java.util.HashSet;
import java.util.Set;

/**
 * The sessions currently acquired, up to a fixed number.
 */
public class ActiveSessionList
{
    private final int m_capacity;
    private final Set<Session> m_sessions = new HashSet<Session>();

    public ActiveSessionList(int capacity)
    {
        m_capacity = capacity;
    }

    /**
     * Adds a session; fails when the list holds its capacity already.
     */
    synchronized void add(Session session) throws ActiveSessionListFullException
    {
        if (!m_sessions.contains(session) && m_sessions.size() >= m_capacity)
            throw new ActiveSessionListFullException("ActiveSessionList::add(): " + m_capacity + " sessions are active.");
        m_sessions.add(session);
    }

    synchronized void remove(Session session)
    {
        m_sessions.remove(session);
    }
}
