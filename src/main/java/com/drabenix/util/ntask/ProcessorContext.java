package com.drabenix.util.ntask;

/**
 * The settings and the log of a {@link Processor}.
 */
public interface ProcessorContext
{
    void logInfo(Object context, String message);

    void logException(Exception exception, String message);

    /**
     * ProcessorFactory raises values below 1 to 1.
     */
    int getMaximumPoolSize();

    int getMinimumPoolSize();

    /**
     * @return milliseconds an idle thread is kept above the minimum.
     */
    long getMaximumIdleTime();

    boolean isDaemon();
}
