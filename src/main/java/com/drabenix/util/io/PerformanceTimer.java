package com.drabenix.util.io;

/**
 * Adds up the time spent in timed operations and the bytes they moved.
 */
public class PerformanceTimer
{
    private long m_start;
    private long m_totalTime;
    private long m_totalBytes;

    /**
     * Starts timing an operation.
     */
    public void begin()
    {
        m_start = System.nanoTime();
    }

    /**
     * Stops timing the operation begun last.
     *
     * @param bytes the bytes it moved; negative counts (end of stream) add none.
     */
    public void end(int bytes)
    {
        // Time is added even when no bytes moved; each end needs its own begin, or the time since
        // the last start counts again.
        m_totalTime += System.nanoTime() - m_start;
        if (bytes > 0)
            m_totalBytes += bytes;
    }

    /**
     * @return the total time, in nanoseconds.
     */
    public long getTotalTime()
    {
        return m_totalTime;
    }

    public long getTotalBytes()
    {
        return m_totalBytes;
    }
}
