package com.drabenix.util.nlog;

/**
 * A {@link LogManagerContext} holding fixed settings.
 */
public class DefaultLogManagerContext implements LogManagerContext
{
    private final String m_processName;
    private final String m_logDirectory;
    private final boolean m_isLoggingEnabled;

    /**
     * @param processName      the process name: the class name of the log manager.
     * @param logDirectory     the directory logs are written to.
     * @param isLoggingEnabled whether logging is on.
     */
    public DefaultLogManagerContext(String processName, String logDirectory, boolean isLoggingEnabled)
    {
        // Required, because LogManager.createInstance() loads the manager class by this name.
        assert processName != null : "DefaultLogManagerContext(): processName is null.";
        m_processName = processName;
        // Not checked and not part of LogManagerContext, so it may be null.
        m_logDirectory = logDirectory;
        m_isLoggingEnabled = isLoggingEnabled;
    }

    public String getProcessName()
    {
        return m_processName;
    }

    public boolean isLoggingEnabled()
    {
        return m_isLoggingEnabled;
    }
}
