package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A pool of reusable objects. Subclasses create the objects ({@link #createContent()}), reset
 * them on return, validate them before reuse and name the lock that guards the pool. At most
 * the maximum capacity of objects exist at once; objects idle longer than the maximum idle time
 * are dropped, down to the minimum capacity. A closed pool hands out nothing.
 */
public abstract class BaseObjectPool
{
    /**
     * createLockObject() runs inside this constructor, before the subclass's own fields are
     * initialized, so it must not rely on them.
     */
    private final Object m_lock;

    /** Objects in the pool, the most recently returned last. */
    private final ArrayDeque<Poolable> m_checkedIn = new ArrayDeque<Poolable>();

    /** Objects handed out, by identity. */
    private final Map<Object, Poolable> m_checkedOut = new IdentityHashMap<Object, Poolable>();

    private int m_minimumCapacity = 0;

    private int m_maximumCapacity = Integer.MAX_VALUE;

    /**
     * Negative means pooled objects never expire for idleness.
     */
    private long m_maximumContentIdleTime = -1;

    private boolean m_isClosed;

    protected BaseObjectPool()
    {
        m_lock = createLockObject();
        assert m_lock != null : "BaseObjectPool::BaseObjectPool(): lock is null.";
    }

    /**
     * @return a new object for the pool.
     */
    protected abstract Object createContent();

    /**
     * @return false if the pooled object may not be handed out again; it is then dropped.
     */
    protected abstract boolean validateContent(Object object);

    /**
     * Prepares an object returned to the pool for its next user.
     */
    protected abstract void resetContent(Object object);

    /**
     * Called when an object leaves the pool for good.
     */
    protected abstract void expireContent(Object object);

    /**
     * @return the object all pool operations synchronize on.
     */
    protected abstract Object createLockObject();

    /**
     * Wraps a newly created object.
     *
     * @throws PoolException if the object can't be pooled.
     */
    protected Poolable getPoolableObjectWrapper(Object object) throws PoolException
    {
        return new Poolable(object);
    }

    /**
     * Hands out a pooled object, or a new one while the pool is below its maximum capacity.
     *
     * @throws PoolException if the pool is closed or every object is in use.
     */
    public final Object checkout() throws PoolException
    {
        synchronized (m_lock)
        {
            checkOpen();
            // Runs first so that a stale object is expired, not handed out.
            expireIdle();
            Poolable poolable;
            do
            {
                // The tail holds the most recently returned object, which is the least likely to
                // be stale.
                poolable = m_checkedIn.pollLast();
                if (poolable == null)
                {
                    // The pool is empty here, so the objects out are all that exist; for example,
                    // with a maximum of 3 and 3 out, this throws.
                    if (m_checkedOut.size() >= m_maximumCapacity)
                        throw new PoolException("BaseObjectPool::checkout(): all " + m_maximumCapacity + " objects are in use.");
                    poolable = getPoolableObjectWrapper(createContent());
                }
                else if (!validateContent(poolable.getContent()))
                {
                    // The invalid object leaves for good, and the loop tries again; every pass
                    // removes one pooled object, creates one or throws, so it ends.
                    expireContent(poolable.getContent());
                    poolable = null;
                }
            }
            while (poolable == null);
            // Stored under the object itself, so checkin() finds it by the same reference.
            m_checkedOut.put(poolable.getContent(), poolable);
            return poolable.getContent();
        }
    }

    /**
     * Adds <code>count</code> objects to <code>objects</code>; either all of them or, on failure,
     * none.
     *
     * @throws PoolException if the pool is closed or can't supply that many objects.
     */
    @SuppressWarnings("unchecked")
    public final void checkout(int count, Collection<?> objects) throws PoolException
    {
        synchronized (m_lock)
        {
            checkOpen();
            // Pooled objects count toward the capacity, so what may still go out is capacity minus out.
            if ((long) m_maximumCapacity - m_checkedOut.size() < count)
                throw new PoolException("BaseObjectPool::checkout(): " + count + " objects are not available.");
            Collection<Object> taken = new ArrayDeque<Object>();
            boolean done = false;
            try
            {
                // checkout() takes m_lock again, which Java monitors allow, since they are
                // reentrant.
                for (int i = 0; i < count; i++)
                    taken.add(checkout());
                done = true;
            }
            finally
            {
                // When any checkout throws, the objects taken so far go back, so the caller gets
                // all of them or none.
                if (!done)
                    checkin(taken);
            }
            ((Collection<Object>) objects).addAll(taken);
        }
    }

    /**
     * Takes back an object handed out by {@link #checkout()}.
     *
     * @throws PoolException if the pool is closed or the object is not checked out from it.
     */
    public final void checkin(Object object) throws PoolException
    {
        synchronized (m_lock)
        {
            checkOpen();
            // Removing by identity makes a second check-in of the same object fail.
            Poolable poolable = m_checkedOut.remove(object);
            if (poolable == null)
                throw new PoolException("BaseObjectPool::checkin(): object is not checked out from this pool.");
            // Reset before the object is pooled, so the next checkout gets it ready for use.
            resetContent(object);
            // Stamps the return time that expireIdle() compares with its limit.
            poolable.touch(System.currentTimeMillis());
            m_checkedIn.addLast(poolable);
            expireIdle();
        }
    }

    /**
     * Takes back each object of the collection.
     *
     * @throws PoolException after all others are returned, if one of them could not be.
     */
    public final void checkin(Collection<?> objects) throws PoolException
    {
        // Each object is still tried after a failure; only the last failure is thrown.
        PoolException failure = null;
        synchronized (m_lock)
        {
            for (Object object : objects)
            {
                try
                {
                    checkin(object);
                }
                catch (PoolException e)
                {
                    failure = e;
                }
            }
        }
        // Thrown after the lock is released.
        if (failure != null)
            throw failure;
    }

    /**
     * Closes the pool: pooled objects are expired, and objects still out are no longer taken back.
     */
    public void close()
    {
        synchronized (m_lock)
        {
            // Set first; from now on checkOpen() fails, so objects still out can never be checked
            // in.
            m_isClosed = true;
            for (Poolable poolable : m_checkedIn)
                expireContent(poolable.getContent());
            m_checkedIn.clear();
            // Objects still out are forgotten without expireContent().
            m_checkedOut.clear();
        }
    }

    public int getCheckedOutCount()
    {
        synchronized (m_lock)
        {
            return m_checkedOut.size();
        }
    }

    public int getCheckedInCount()
    {
        synchronized (m_lock)
        {
            return m_checkedIn.size();
        }
    }

    /**
     * @param minimumCapacity the number of objects kept even when idle.
     */
    public void setMinimumCapacity(int minimumCapacity)
    {
        synchronized (m_lock)
        {
            m_minimumCapacity = minimumCapacity;
        }
    }

    /**
     * @param maximumCapacity the most objects that may exist at once.
     */
    public void setMaximumCapacity(int maximumCapacity)
    {
        synchronized (m_lock)
        {
            m_maximumCapacity = maximumCapacity;
        }
    }

    /**
     * @param maximumContentIdleTime milliseconds a pooled object may stay unused; negative for
     *                               no limit.
     */
    public void setMaximumContentIdleTime(long maximumContentIdleTime)
    {
        synchronized (m_lock)
        {
            m_maximumContentIdleTime = maximumContentIdleTime;
        }
    }

    private void checkOpen() throws PoolException
    {
        if (m_isClosed)
            throw new PoolException("BaseObjectPool: the pool is closed.");
    }

    /**
     * Drops the objects idle too long, the least recently returned first, while more than the
     * minimum capacity exist.
     */
    private void expireIdle()
    {
        if (m_maximumContentIdleTime < 0)
            return;
        // For example, at time 10000 with an idle time of 3000, the limit is 7000, and an object
        // returned at 6500 is dropped.
        long limit = System.currentTimeMillis() - m_maximumContentIdleTime;
        for (Iterator<Poolable> i = m_checkedIn.iterator(); i.hasNext();)
        {
            Poolable poolable = i.next();
            // The head is the oldest, so the first recent object ends the scan; objects out count
            // toward the minimum.
            if (poolable.getLastCheckin() >= limit || m_checkedIn.size() + m_checkedOut.size() <= m_minimumCapacity)
                break;
            i.remove();
            expireContent(poolable.getContent());
        }
    }
}
