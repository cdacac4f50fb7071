package com.drabenix.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of threads with a minimum and a maximum size, made by name through the pool factory.
 */
public class ThreadPool
{
    /**
     * Starts with no core threads and at most one. Idle threads above the core size end after 60
     * seconds.
     */
    private final ThreadPoolExecutor m_executor =
        new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * @param minimumCapacity the threads kept even when idle.
     */
    public void setMinimumCapacity(int minimumCapacity)
    {
        // Capped at the maximum because the core size may not exceed it.
        m_executor.setCorePoolSize(Math.min(minimumCapacity, m_executor.getMaximumPoolSize()));
    }

    /**
     * @param maximumCapacity the most threads that run at once.
     */
    public void setMaximumCapacity(int maximumCapacity)
    {
        // Throws if this is below the core size or under 1. To raise both limits, set the maximum
        // first.
        m_executor.setMaximumPoolSize(maximumCapacity);
    }
}
