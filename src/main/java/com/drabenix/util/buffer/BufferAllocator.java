package com.drabenix.util.buffer;

import com.drabenix.util.ByteBufferReference;

import java.util.Collection;

/**
 * Hands out both char buffers and byte buffers.
 */
public interface BufferAllocator
{
    /**
     * @param size the minimum size in chars.
     * @return a char buffer with one user.
     */
    Buffer acquire(int size);

    /**
     * @param size the minimum size in bytes.
     * @return a byte buffer with one user.
     */
    ByteBufferReference acquireBytes(int size);

    /**
     * Adds count char buffers of at least size chars to buffers.
     */
    void acquire(int size, int count, Collection<Buffer> buffers);

    /**
     * Takes back a char buffer.
     */
    void release(Buffer buffer);

    /**
     * Takes back a byte buffer.
     */
    void release(ByteBufferReference buffer);

    /**
     * Takes back each char buffer in the collection.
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
