// Stand-in for the database server itself (host program, not available here).
package com.drabenix.server;

import com.drabenix.server.engine.NativeDatabaseEngine;

/**
 * The server singleton, holding the database engine it runs on.
 */
public final class Server
{
    private static final Server s_instance = new Server();

    private NativeDatabaseEngine m_databaseEngine;

    private Server()
    {
    }

    public static Server getInstance()
    {
        return s_instance;
    }

    public void setDatabaseEngine(NativeDatabaseEngine databaseEngine)
    {
        m_databaseEngine = databaseEngine;
    }
}
