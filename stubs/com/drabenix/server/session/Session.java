// Stand-in for the database server's session (host program, not available here).
package com.drabenix.server.session;

import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.SessionException;

import java.util.HashMap;
import java.util.Map;

/**
 * A server session: acquired and released by the requests that use it, terminated once flagged
 * and completely released; it holds local sessions by id, one of them current.
 */
public abstract class Session
{
    private static final ActiveSessionList s_activeSessionList = new ActiveSessionList(1024);

    private final Map<Object, LocalSession> m_localSessions = new HashMap<Object, LocalSession>();
    private LocalSession m_currentLocalSession;
    private int m_acquireCount;
    private boolean m_isFlaggedForTermination;
    private SessionState m_state = SessionState.IDLE;

    protected synchronized void acquire() throws SessionException
    {
        if (isTerminated())
            throw new SessionException("Session::acquire(): the session is terminated.");
        if (m_acquireCount++ == 0)
            changeState(SessionState.ACTIVE);
    }

    public synchronized void release() throws SessionException
    {
        if (m_acquireCount == 0)
            throw new SessionException("Session::release(): the session is not acquired.");
        if (--m_acquireCount == 0)
            changeState(m_isFlaggedForTermination ? SessionState.TERMINATED : SessionState.IDLE);
    }

    /**
     * Terminates the session now if it is released, else when it is completely released.
     */
    public synchronized void flagForTermination() throws SessionException
    {
        m_isFlaggedForTermination = true;
        if (m_acquireCount == 0)
            changeState(SessionState.TERMINATED);
    }

    /**
     * @throws IllegalArgumentException  if a local session with the same id is registered
     */
    public void registerLocalSession(LocalSession localSession) throws IllegalArgumentException
    {
        if (m_localSessions.containsKey(localSession.getId()))
            throw new IllegalArgumentException("Session::registerLocalSession(): " + localSession.getId() + " is registered already.");
        m_localSessions.put(localSession.getId(), localSession);
    }

    public boolean isLocalSessionRegistered(LocalSession localSession)
    {
        return m_localSessions.get(localSession.getId()) == localSession;
    }

    public LocalSession getLocalSessionById(Object id)
    {
        return m_localSessions.get(id);
    }

    /**
     * Makes the local session registered under the id current; an unknown id leaves none current.
     */
    public void setCurrentLocalSession(Object id)
    {
        m_currentLocalSession = m_localSessions.get(id);
    }

    public LocalSession getCurrentLocalSession()
    {
        return m_currentLocalSession;
    }

    public void removeLocalSession(LocalSession localSession)
    {
        if (m_localSessions.remove(localSession.getId()) == m_currentLocalSession)
            m_currentLocalSession = null;
    }

    public boolean isCurrentlyAcquired()
    {
        return m_acquireCount > 0;
    }

    public boolean isCompletelyReleased()
    {
        return m_acquireCount == 0;
    }

    public boolean isFlaggedForTermination()
    {
        return m_isFlaggedForTermination;
    }

    public boolean isTerminated()
    {
        return m_state == SessionState.TERMINATED;
    }

    public SessionStateType getSessionState()
    {
        return m_state.getType();
    }

    public ActiveSessionList getActiveSessionList()
    {
        return s_activeSessionList;
    }

    /**
     * Enters the state; an active session is kept in the active session list.
     */
    protected void changeState(SessionState newState)
        throws ActiveSessionListFullException, ActiveSessionListClosedException
    {
        if (newState == SessionState.ACTIVE)
            getActiveSessionList().add(this);
        else
            getActiveSessionList().remove(this);
        m_state = newState;
    }
}
