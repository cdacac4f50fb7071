// Stand-in for the database server's collection statistics (host program, not available here).
package com.drabenix.server.collections;

/**
 * Usage figures of a collection; the stand-in keeps the time of the last content change.
 */
public class Statistics
{
    private long m_lastContentChangeTime;

    /**
     * Records the current time as the time of the last content change.
     */
    public void updateApproximateLastContentChangeTime()
    {
        m_lastContentChangeTime = System.currentTimeMillis();
    }
}
