package com.drabenix.util.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link Schedulable}s at their times, on one daemon thread.
 */
public final class Scheduler
{
    private static final Scheduler INSTANCE = new Scheduler();

    private final ScheduledThreadPoolExecutor m_executor;

    private Scheduler()
    {
        // With one thread, runs never overlap and a long run delays the rest. The thread is a
        // daemon, so pending work does not keep the JVM alive.
        m_executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "Scheduler");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled tasks leave the queue at once.
        m_executor.setRemoveOnCancelPolicy(true);
    }

    public static Scheduler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Schedules the work at the time its {@link Schedulable#schedule()} gives, and then at
     * each interval, if any; a single run is followed by {@link Schedulable#release()}. Work that
     * can't tell its time is not scheduled.
     *
     * @throws InterruptedException if the calling thread is interrupted.
     */
    public void register(final Schedulable schedulable) throws InterruptedException
    {
        assert schedulable != null : "Scheduler::register(): schedulable is null.";
        // Thread.interrupted() also clears the flag.
        if (Thread.interrupted())
            throw new InterruptedException("Scheduler::register(): interrupted.");
        final TimeResult time;
        try
        {
            time = schedulable.schedule();
        }
        catch (SchedulerException e)
        {
            // Work that cannot tell its time is dropped without release().
            return;
        }
        // A time already past runs at once.
        long delay = Math.max(0, time.getTime() - System.currentTimeMillis());
        if (time.getInterval() > 0)
        {
            m_executor.scheduleAtFixedRate(() -> {
                try
                {
                    schedulable.execute();
                }
                catch (RuntimeException e)
                {
                    // An escaping exception would suppress every later run of a periodic task, so
                    // it is reported here and the schedule goes on.
                    Thread thread = Thread.currentThread();
                    thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
                }
            }, delay, time.getInterval(), TimeUnit.MILLISECONDS);
        }
        else
        {
            m_executor.schedule(() -> {
                try
                {
                    schedulable.execute();
                }
                finally
                {
                    // Released even when execute() throws.
                    schedulable.release();
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }
}
