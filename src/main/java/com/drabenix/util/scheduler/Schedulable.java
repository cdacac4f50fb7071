package com.drabenix.util.scheduler;

/**
 * Work the {@link Scheduler} runs at the times it names.
 */
public interface Schedulable
{
    /**
     * @return when to run.
     */
    TimeResult schedule() throws SchedulerException;

    /**
     * Does the work.
     */
    void execute();

    /**
     * Called once the work will not run again.
     */
    void release();
}
