package com.drabenix.util.log;

/**
 * The priorities of errors passed to OutputSequence.notify(), from the most to the least severe.
 */
public final class ErrorPriority extends Priority
{
    public static final ErrorPriority FATAL = new ErrorPriority("FATAL");
    public static final ErrorPriority ERROR = new ErrorPriority("ERROR");
    public static final ErrorPriority WARNING = new ErrorPriority("WARNING");
    public static final ErrorPriority INFO = new ErrorPriority("INFO");
    public static final ErrorPriority DEBUG = new ErrorPriority("DEBUG");

    /**
     * Private, so the five constants are the only instances and comparing by identity holds.
     */
    private ErrorPriority(String name)
    {
        super(name);
    }
}
