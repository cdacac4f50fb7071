// Stand-in for the database server's native domain (JNI in the real server, not available here).
// The stand-in keeps the databases as folders under <home>/database: a database is a folder, a
// collection a subfolder, a document a file.
package com.drabenix.server.jni;

import java.io.File;

/**
 * The embedded server's domain: where its databases live.
 */
public final class JDomain
{
    private static File s_databaseRoot;

    private JDomain()
    {
    }

    /**
     * Starts the embedded server.
     *
     * @param serverId  unused by the stand-in
     * @param home      the server's home folder; null for the system property tigerlogic.home
     * @param isClient  unused by the stand-in
     * @param isEmbedded  unused by the stand-in
     */
    public static synchronized void startServer(int serverId, String home, boolean isClient, boolean isEmbedded)
    {
        if (home == null)
            home = System.getProperty("tigerlogic.home");
        if (home == null)
            throw new IllegalStateException("JDomain::startServer(): no home folder; set the system property tigerlogic.home.");
        s_databaseRoot = new File(home, "database");
        s_databaseRoot.mkdirs();
    }

    /**
     * Returns the folder of the database.
     */
    public static synchronized File getDatabaseFolder(String databaseName)
    {
        if (s_databaseRoot == null)
            throw new IllegalStateException("JDomain::getDatabaseFolder(): the server is not started.");
        return new File(s_databaseRoot, databaseName);
    }
}
