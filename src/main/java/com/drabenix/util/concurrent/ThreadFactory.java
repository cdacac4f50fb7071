package com.drabenix.util.concurrent;

/**
 * Makes threads.
 */
public interface ThreadFactory
{
    /**
     * @return a new, not yet started thread that runs <code>runnable</code>.
     */
    LocalThread get(String name, Runnable runnable);
}
