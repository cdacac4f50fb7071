package com.drabenix.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A command run once, on a thread or an executor: subclasses implement {@link #call()}, and
 * {@link #isDone()} tells when it has finished.
 *
 * @param <V> the result type.
 */
public abstract class CommandTask<V> implements Callable<V>, Runnable
{
    private final FutureTask<V> m_task = new FutureTask<V>(this)
    {
        /**
         * Keeps the failure of {@link CommandTask#call()} and throws it on out of run().
         */
        @Override
        protected void setException(Throwable failure)
        {
            super.setException(failure);
            if (failure instanceof Error)
                throw (Error) failure;
            throw (failure instanceof RuntimeException) ? (RuntimeException) failure : new RuntimeException(failure);
        }
    };

    /**
     * Runs the command, at most once; a failure of {@link #call()} is thrown on, as from a plain
     * Runnable.
     */
    public void run()
    {
        m_task.run();
    }

    /**
     * @return true once {@link #run()} has completed, normally or not.
     */
    public boolean isDone()
    {
        return m_task.isDone();
    }
}
