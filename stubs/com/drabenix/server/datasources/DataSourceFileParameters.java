// Stand-in for the database server's document write parameters (host program, not available
// here).
package com.drabenix.server.datasources;

/**
 * How a document is written.
 */
public class DataSourceFileParameters
{
    /**
     * Update mode flag: the write updates part of a document that exists.
     */
    private static final int PARTIAL_UPDATE = 1;

    private int m_updateMode;
    private boolean m_isQueryOverwrite;

    /**
     * Sets all parameters.
     *
     * @param updateMode        0, or PARTIAL_UPDATE
     * @param isQueryOverwrite  true to let a new document replace one of the same name
     */
    public void assign(int updateMode, boolean isQueryOverwrite)
    {
        m_updateMode = updateMode;
        m_isQueryOverwrite = isQueryOverwrite;
    }

    public boolean isPartialUpdate()
    {
        return (m_updateMode & PARTIAL_UPDATE) != 0;
    }

    public boolean isQueryOverwrite()
    {
        return m_isQueryOverwrite;
    }
}
