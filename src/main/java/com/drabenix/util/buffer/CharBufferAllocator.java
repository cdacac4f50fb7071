package com.drabenix.util.buffer;

import java.util.Collection;

/**
 * Hands out char {@link Buffer}s and takes them back.
 */
public interface CharBufferAllocator extends Allocator
{
    /**
     * @param size the minimum size.
     * @return a buffer with one user.
     */
    Buffer acquire(int size);

    /**
     * Adds <code>count</code> buffers of at least <code>size</code> chars to <code>buffers</code>.
     */
    void acquire(int size, int count, Collection<Buffer> buffers);

    /**
     * Takes back a buffer that has no more users.
     */
    void release(Buffer buffer);

    /**
     * Takes back each buffer in the collection.
     */
    void release(Collection<Buffer> buffers);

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
