// Stand-in for the database server's session id (host program, not available here).
package com.drabenix.server.common;

/**
 * The number that identifies a server session.
 */
public final class SessionId
{
    private final long m_id;

    public SessionId(long id)
    {
        m_id = id;
    }
}
