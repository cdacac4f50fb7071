package com.drabenix.util.nlog;

/**
 * A log manager or log listener could not be created.
 */
public class LogCreateException extends LogException
{
    private static final long serialVersionUID = 1L;

    /**
     * Extends LogException, so catching LogException also catches this.
     */
    public LogCreateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
