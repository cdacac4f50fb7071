package com.drabenix.util.buffer;

import com.drabenix.util.ArrayReference;

import java.util.Collection;

/**
 * Base of char buffer allocators that keep no pool: subclasses create each buffer in
 * {@link #acquire(int)}, and a released buffer is left to the garbage collector.
 */
public abstract class AbstractCharBufferAllocator implements CharBufferAllocator
{
    public abstract Buffer acquire(int size);

    public void acquire(int size, int count, Collection<Buffer> buffers)
    {
        assert buffers != null : "AbstractCharBufferAllocator::acquire(): buffers is null.";
        for (int i = 0; i < count; i++)
            buffers.add(acquire(size));
    }

    public void release(ArrayReference reference)
    {
        release((Buffer) reference);
    }

    /**
     * Nothing is pooled, so a released buffer is simply dropped.
     */
    public void release(Buffer buffer)
    {
    }

    public void release(Collection<Buffer> buffers)
    {
        for (Buffer buffer : buffers)
            release(buffer);
    }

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
