package com.drabenix.util.nlog;

/**
 * A failure of the log manager or of a log listener.
 */
public class LogException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LogException(String message)
    {
        super(message);
    }

    /**
     * LogCreateException always passes its cause through this constructor.
     */
    public LogException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
