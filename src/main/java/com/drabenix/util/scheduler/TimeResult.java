package com.drabenix.util.scheduler;

/**
 * When a {@link Schedulable} runs: first at a point in time, then again every interval.
 */
public class TimeResult
{
    private final long m_time;
    private final long m_interval;

    /**
     * @param time     the first run, in milliseconds since the epoch.
     * @param interval milliseconds between runs; zero or negative for a single run.
     */
    public TimeResult(long time, long interval)
    {
        // Neither value is checked. A time already past makes the Scheduler run the work at once.
        m_time = time;
        m_interval = interval;
    }

    public long getTime()
    {
        return m_time;
    }

    public long getInterval()
    {
        return m_interval;
    }
}
