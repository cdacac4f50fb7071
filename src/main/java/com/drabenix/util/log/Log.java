package com.drabenix.util.log;

/**
 * A log that receives messages at five priorities; callers test the matching
 * isLoggingEnabledForX() first so that disabled messages cost nothing to build.
 */
public interface Log
{
    /**
     * Each isLoggingEnabledForX() guards the two methods of its priority, one with a cause and one
     * without.
     */
    boolean isLoggingEnabledForFatal();

    boolean isLoggingEnabledForError();

    boolean isLoggingEnabledForWarning();

    boolean isLoggingEnabledForInfo();

    boolean isLoggingEnabledForDebug();

    void fatal(String message);

    void fatal(String message, Throwable cause);

    void error(String message);

    void error(String message, Throwable cause);

    void warn(String message);

    void warn(String message, Throwable cause);

    void info(String message);

    void info(String message, Throwable cause);

    void debug(String message);

    void debug(String message, Throwable cause);
}
