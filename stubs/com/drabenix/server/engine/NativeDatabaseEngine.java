// Stand-in for the database server's native database engine (host program, not available here).
package com.drabenix.server.engine;

/**
 * The engine of the native store; the stand-in store is the folder tree JDomain names.
 */
public final class NativeDatabaseEngine
{
    private static final NativeDatabaseEngine s_instance = new NativeDatabaseEngine();

    private NativeDatabaseEngine()
    {
    }

    public static NativeDatabaseEngine getInstance()
    {
        return s_instance;
    }
}
