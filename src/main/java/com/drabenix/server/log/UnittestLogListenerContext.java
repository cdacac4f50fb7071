package com.drabenix.server.log;

import com.drabenix.util.nlog.LogContext;

/**
 * Simple LogContext implementation for tls unit testing.
 * 
 */
public class UnittestLogListenerContext implements LogContext
{
    /**
     * Supplied by the caller and returned unchanged.
     */
    private final String m_logName;

    /**
     * Constructor.
     *
     * @param logName Name of the log file 
     */
    public UnittestLogListenerContext(String logName)
    {
        m_logName = logName;
    }
        
    /**
     * Gets the name of the log file
     * 
     * @return The name of a log file,
     *         
     */
    public String getLogName()
    {
        return m_logName; 
    }

    /**
     * Gets the status of the log file
     * 
     * @return False as the log is disabled,
     *         
     */
    public boolean isEnabled()
    {
        // Always disabled, so any listener that checks this context will drop events.
        return false;
    }

    /**
     * Gets the priority of the log file
     * 
     * @return The highest level "FATAL" for the logs,
     *         
     */
    public String getPriority()
    {
        // Only the most severe level is set, so even if logging were enabled only fatal messages
        // would pass.
        return "FATAL";
    }
    
}
