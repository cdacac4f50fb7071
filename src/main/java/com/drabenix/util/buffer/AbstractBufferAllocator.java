package com.drabenix.util.buffer;

import java.util.Collection;

/**
 * Base of the buffer allocators that keep no pool: subclasses create each buffer in
 * {@link #acquire(int)}, and a released buffer is left to the garbage collector.
 *
 * @param <T> the type of the buffers.
 */
public abstract class AbstractBufferAllocator<T>
{
    /**
     * Called once for each buffer, so a subclass makes a new buffer every time.
     */
    public abstract T acquire(int size);

    public void acquire(int size, int count, Collection<T> buffers)
    {
        assert buffers != null : "AbstractBufferAllocator::acquire(): buffers is null.";
        // A count of zero or less adds nothing.
        for (int i = 0; i < count; i++)
            buffers.add(acquire(size));
    }

    /**
     * Nothing is pooled, so a released buffer is simply dropped.
     */
    public void release(T buffer)
    {
    }

    public void release(Collection<T> buffers)
    {
        // Each buffer is released in turn; this loop does not clear the collection.
        for (T buffer : buffers)
            release(buffer);
    }

    /**
     * Nothing to free: this allocator holds no buffers.
     */
    public void release()
    {
    }

    /**
     * @return 0: buffers are not tracked.
     */
    public int getCheckedOutCount()
    {
        return 0;
    }

    /**
     * @return 0: nothing is pooled.
     */
    public int getCheckedInCount()
    {
        return 0;
    }
}
