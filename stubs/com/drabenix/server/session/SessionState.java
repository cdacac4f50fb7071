// Stand-in for the database server's session states (host program, not available here).
package com.drabenix.server.session;

/**
 * A state a session can enter.
 */
public final class SessionState
{
    public static final SessionState IDLE = new SessionState(SessionStateType.IDLE);
    public static final SessionState ACTIVE = new SessionState(SessionStateType.ACTIVE);
    public static final SessionState TERMINATED = new SessionState(SessionStateType.TERMINATED);

    private final SessionStateType m_type;

    private SessionState(SessionStateType type)
    {
        m_type = type;
    }

    public SessionStateType getType()
    {
        return m_type;
    }
}
