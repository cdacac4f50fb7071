package com.drabenix.util.scheduler;

/**
 * A {@link Schedulable} could not tell when to run.
 */
public class SchedulerException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown from Schedulable.schedule(); register() then skips that work.
     */
    public SchedulerException(String message)
    {
        super(message);
    }
}
