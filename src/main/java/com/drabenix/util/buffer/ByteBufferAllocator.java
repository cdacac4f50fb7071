package com.drabenix.util.buffer;

import com.drabenix.util.ByteBufferReference;

import java.util.Collection;

/**
 * Hands out byte buffers and takes them back.
 */
public interface ByteBufferAllocator extends Allocator
{
    /**
     * @param size the minimum size.
     * @return a buffer with one user.
     */
    ByteBufferReference acquire(int size);

    /**
     * Adds <code>count</code> buffers of at least <code>size</code> bytes to <code>buffers</code>.
     */
    void acquire(int size, int count, Collection<ByteBufferReference> buffers);

    /**
     * Takes back a buffer that has no more users.
     */
    void release(ByteBufferReference buffer);

    /**
     * Takes back each buffer in the collection.
     */
    void release(Collection<ByteBufferReference> buffers);

    /**
     * Releases the allocator itself.
     */
    void release();

    /**
     * Buffers handed out and not yet released.
     */
    int getCheckedOutCount();

    /**
     * Buffers held for reuse.
     */
    int getCheckedInCount();
}
