// Stand-in for the database server's session state kinds (host program, not available here).
package com.drabenix.server.session;

/**
 * The kinds of state a session goes through.
 */
public enum SessionStateType
{
    IDLE, ACTIVE, TERMINATED
}
