package com.drabenix.util.nlog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the events of one log.
 */
public interface LogListener
{
    String getLogName();

    void log(LogEvent event);

    /**
     * Lets a caller skip log() for events this listener would not write.
     */
    boolean isEnabledFor(LogEvent event);

    boolean isEnabled();

    String getPriority();

    LogContext getContext();

    /**
     * @return the log written so far, or null if the listener keeps none.
     */
    InputStream getInputStream() throws IOException;
}
