package com.drabenix.util.nlog;

/**
 * One message passed to a {@link LogListener}.
 */
public class LogEvent
{
    private final String m_priority;
    private final String m_message;

    /**
     * @param priority the priority name, e.g. "FATAL".
     * @param message  the message.
     */
    public LogEvent(String priority, String message)
    {
        // Neither argument is checked, so either getter may return null.
        m_priority = priority;
        m_message = message;
    }

    public String getPriority()
    {
        return m_priority;
    }

    public String getMessage()
    {
        return m_message;
    }
}
