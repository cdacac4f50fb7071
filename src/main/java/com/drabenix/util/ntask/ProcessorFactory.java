package com.drabenix.util.ntask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes {@link Processor}s backed by a thread pool.
 */
public final class ProcessorFactory
{
    private static final ProcessorFactory INSTANCE = new ProcessorFactory();

    private ProcessorFactory()
    {
    }

    public static ProcessorFactory getProcessorFactory()
    {
        return INSTANCE;
    }

    /**
     * @param name    the name of the processor; its threads are named after it.
     * @param context the pool sizes, idle time, daemon flag and log.
     */
    public Processor createProcessor(String name, ProcessorContext context)
    {
        assert name != null && context != null : "ProcessorFactory::createProcessor(): null argument.";
        return new PooledProcessor(name, context);
    }

    /**
     * Up to the maximum pool size of threads run the queued workers; unless the minimum is the
     * maximum, threads idle longer than the idle time end. A worker's exception is logged, not
     * passed on.
     */
    private static final class PooledProcessor implements Processor
    {
        private final ProcessorContext m_context;
        private final ThreadPoolExecutor m_executor;

        PooledProcessor(final String name, final ProcessorContext context)
        {
            m_context = context;
            // One counter per processor, so threads are named name-1, name-2 and so on.
            final AtomicInteger count = new AtomicInteger();
            // ThreadPoolExecutor rejects a pool size below 1, and core-thread timeout needs a
            // keep-alive above 0, so both are raised to 1.
            int maximum = Math.max(1, context.getMaximumPoolSize());
            // All threads are core threads so that the pool grows to the maximum before work
            // queues; those above the minimum may time out.
            m_executor = new ThreadPoolExecutor(maximum, maximum, Math.max(1, context.getMaximumIdleTime()),
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                    // Daemon threads do not keep the JVM running.
                    thread.setDaemon(context.isDaemon());
                    return thread;
                });
            // When enabled, every idle thread may end, since all are core threads; when the
            // minimum reaches the maximum, threads stay.
            m_executor.allowCoreThreadTimeOut(context.getMinimumPoolSize() < maximum);
        }

        public void execute(final Worker worker)
        {
            m_executor.execute(() -> {
                try
                {
                    worker.execute();
                }
                catch (RuntimeException e)
                {
                    // Only RuntimeException is caught; an Error still ends the pool thread.
                    m_context.logException(e, "Worker " + worker.getId() + " failed.");
                }
            });
        }

        public void close()
        {
            m_context.logInfo(this, "closing");
            // Queued workers still run, nothing waits for them, and a later execute() throws
            // RejectedExecutionException.
            m_executor.shutdown();
        }
    }
}
