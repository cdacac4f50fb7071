package com.drabenix.util.nlog;

/**
 * The settings of one log: its name, whether it is enabled and its priority name.
 */
public interface LogContext
{
    String getLogName();

    boolean isEnabled();

    /**
     * The priority as a name string, not a Priority object.
     */
    String getPriority();
}
