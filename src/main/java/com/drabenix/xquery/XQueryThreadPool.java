/*
 * Hands out threads through a single shared instance that implements ThreadFactory by passing
 * every request to the JavaThreadFactory instance; the private constructor keeps INSTANCE the only
 * object.
 */
package com.drabenix.xquery;

import com.drabenix.error.PoolException;
import com.drabenix.util.concurrent.JavaThreadFactory;
import com.drabenix.util.concurrent.LocalThread;
import com.drabenix.util.concurrent.ThreadFactory;
import com.drabenix.util.concurrent.ThreadPool;
import com.drabenix.util.npool.PoolFactory;

/**
 * Simple wrapper around a thread factory.
 */
public class XQueryThreadPool implements ThreadFactory
{    
    private ThreadFactory m_threadFactory = JavaThreadFactory.getInstance();
    private XQueryThreadPool() {
       
    }
    
    /**
     * The name and runnable go unchanged to the wrapped factory, which creates the thread.
     */
    public LocalThread get(String name, Runnable r) {
        return m_threadFactory.get(name, r);
    }
    
    private static ThreadPool newThreadPool() 
    {
        ThreadPool tp = null;
        try {
            tp = (ThreadPool) PoolFactory.getInstance().createPool("XQueryThreadPool", ThreadPool.class.getName());
            tp.setMinimumCapacity(0);
            tp.setMaximumCapacity(128);
        } catch (PoolException e) {
            // on failure the pool stays null
        }
        return tp;
    }
    
    private static final XQueryThreadPool INSTANCE = new XQueryThreadPool();
    public static XQueryThreadPool getInstance()
    {
        return INSTANCE;    
    }
}
