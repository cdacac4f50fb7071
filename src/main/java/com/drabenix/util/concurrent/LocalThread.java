package com.drabenix.util.concurrent;

/**
 * A thread made by a {@link ThreadFactory}.
 */
public class LocalThread extends Thread
{
    public LocalThread(String name, Runnable runnable)
    {
        // Thread takes the runnable first, then the name.
        super(runnable, name);
    }
}
