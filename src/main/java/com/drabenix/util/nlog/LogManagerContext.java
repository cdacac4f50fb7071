package com.drabenix.util.nlog;

/**
 * The settings of the log manager of a process.
 */
public interface LogManagerContext
{
    /**
     * @return the name of the process, which is also the class name of its {@link LogManager}.
     */
    String getProcessName();

    /**
     * @return false if logging is switched off for the whole process.
     */
    boolean isLoggingEnabled();
}
