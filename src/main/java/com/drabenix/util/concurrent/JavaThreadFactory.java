package com.drabenix.util.concurrent;

/**
 * A {@link ThreadFactory} that makes a new Java thread for each request.
 */
public final class JavaThreadFactory implements ThreadFactory
{
    private static final JavaThreadFactory INSTANCE = new JavaThreadFactory();

    /**
     * Private: the one shared instance comes from getInstance().
     */
    private JavaThreadFactory()
    {
    }

    public static ThreadFactory getInstance()
    {
        return INSTANCE;
    }

    public LocalThread get(String name, Runnable runnable)
    {
        // The thread is not started; the caller starts it.
        return new LocalThread(name, runnable);
    }
}
