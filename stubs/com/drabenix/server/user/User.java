// Stand-in for the database server's user (host program, not available here).
package com.drabenix.server.user;

/**
 * A server user.
 */
public class User
{
    private final boolean m_isSystemUser;

    /**
     * @param isSystemUser  true for a user the server itself acts as
     */
    public User(boolean isSystemUser)
    {
        m_isSystemUser = isSystemUser;
    }
}
