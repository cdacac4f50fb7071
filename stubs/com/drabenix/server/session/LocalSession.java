// Stand-in for the database server's local (per data source) session (host program, not
// available here).
package com.drabenix.server.session;

/**
 * A session with one data source, registered under its id in a server session.
 */
public abstract class LocalSession
{
    private final Object m_id;

    protected LocalSession(Object id)
    {
        assert id != null : "LocalSession::LocalSession(): id is null.";
        m_id = id;
    }

    public Object getId()
    {
        return m_id;
    }
}
