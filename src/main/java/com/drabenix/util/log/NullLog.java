/*
 * Stands in wherever a Log is required but no output is wanted; since the enable tests answer
 * false, guarded callers never build a message.
 */
package com.drabenix.util.log;

/**
 * A log that is disabled at every priority and discards all messages.
 */
public final class NullLog implements Log
{
    /**
     * Created during class initialization, so getInstance() needs no lock and all callers share
     * this one object.
     */
    private static final NullLog INSTANCE = new NullLog();

    /**
     * Private, so INSTANCE stays the only NullLog.
     */
    private NullLog()
    {
    }

    /**
     * @return the shared instance.
     */
    public static Log getInstance()
    {
        return INSTANCE;
    }

    public boolean isLoggingEnabledForFatal()   { return false; }
    public boolean isLoggingEnabledForError()   { return false; }
    public boolean isLoggingEnabledForWarning() { return false; }
    public boolean isLoggingEnabledForInfo()    { return false; }
    public boolean isLoggingEnabledForDebug()   { return false; }

    /**
     * Arguments are ignored, so a null message or cause is accepted.
     */
    public void fatal(String message) {}
    public void fatal(String message, Throwable cause) {}
    public void error(String message) {}
    public void error(String message, Throwable cause) {}
    public void warn(String message) {}
    public void warn(String message, Throwable cause) {}
    public void info(String message) {}
    public void info(String message, Throwable cause) {}
    public void debug(String message) {}
    public void debug(String message, Throwable cause) {}
}
