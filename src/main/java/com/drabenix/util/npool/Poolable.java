package com.drabenix.util.npool;

/**
 * The wrapper a {@link BaseObjectPool} keeps around each object it created: the object and the
 * time it was last returned to the pool.
 */
public class Poolable
{
    private final Object m_content;

    private long m_lastCheckin;

    /**
     * @param content the pooled object.
     */
    public Poolable(Object content)
    {
        assert content != null : "Poolable::Poolable(): content is null.";
        m_content = content;
        // A new object counts as returned at its creation.
        m_lastCheckin = System.currentTimeMillis();
    }

    /**
     * @return the pooled object.
     */
    public final Object getContent()
    {
        return m_content;
    }

    /**
     * @return the time, in milliseconds, the object was last returned to the pool.
     */
    public final long getLastCheckin()
    {
        return m_lastCheckin;
    }

    /**
     * Package-private, so only this package, through BaseObjectPool.checkin(), moves the time.
     */
    final void touch(long now)
    {
        m_lastCheckin = now;
    }
}
