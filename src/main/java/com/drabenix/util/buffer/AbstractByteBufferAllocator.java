package com.drabenix.util.buffer;

import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteBufferReference;

import java.util.Collection;

/**
 * Base of byte buffer allocators that keep no pool: subclasses create each buffer in
 * {@link #acquire(int)}, and a released buffer is left to the garbage collector.
 */
public abstract class AbstractByteBufferAllocator implements ByteBufferAllocator
{
    public abstract ByteBufferReference acquire(int size);

    public void acquire(int size, int count, Collection<ByteBufferReference> buffers)
    {
        assert buffers != null : "AbstractByteBufferAllocator::acquire(): buffers is null.";
        for (int i = 0; i < count; i++)
            buffers.add(acquire(size));
    }

    public void release(ArrayReference reference)
    {
        release((ByteBufferReference) reference);
    }

    /**
     * Nothing is pooled, so a released buffer is simply dropped.
     */
    public void release(ByteBufferReference buffer)
    {
    }

    public void release(Collection<ByteBufferReference> buffers)
    {
        for (ByteBufferReference buffer : buffers)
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
