/*
 * Serves the combined char-and-byte allocator interface by forwarding each call unchanged to one
 * of two allocators fixed at construction. Char buffer requests and releases go to the char
 * allocator, and byte buffer ones go to the byte allocator. Apart from these two references it
 * keeps no state of its own. The allocator-wide release and the checked-out and checked-in counts
 * involve both allocators.
 */
package com.drabenix.util.buffer;

import com.drabenix.util.ByteBufferReference;

import java.util.Collection;

/**
 * A {@link BufferAllocator} that hands char requests to one allocator and byte requests to
 * another.
 */
public class DelegatingBufferAllocator implements BufferAllocator
{
    protected final CharBufferAllocator m_charBufferAllocator;

    protected final ByteBufferAllocator m_byteBufferAllocator;

    /**
     * Both allocators are required, but the asserts catch a null only when assertions are enabled.
     */
    public DelegatingBufferAllocator(CharBufferAllocator charBufferAllocator, ByteBufferAllocator byteBufferAllocator)
    {
        assert charBufferAllocator != null : "DelegatingBufferAllocator(): charBufferAllocator is null.";
        assert byteBufferAllocator != null : "DelegatingBufferAllocator(): byteBufferAllocator is null.";
        m_charBufferAllocator = charBufferAllocator;
        m_byteBufferAllocator = byteBufferAllocator;
    }

    public Buffer acquire(int size)
    {
        return m_charBufferAllocator.acquire(size);
    }

    public ByteBufferReference acquireBytes(int size)
    {
        return m_byteBufferAllocator.acquire(size);
    }

    public void acquire(int size, int count, Collection<Buffer> buffers)
    {
        m_charBufferAllocator.acquire(size, count, buffers);
    }

    public void release(Buffer buffer)
    {
        m_charBufferAllocator.release(buffer);
    }

    public void release(ByteBufferReference buffer)
    {
        m_byteBufferAllocator.release(buffer);
    }

    public void release(Collection<Buffer> buffers)
    {
        m_charBufferAllocator.release(buffers);
    }

    /**
     * Releases both allocators.
     */
    public void release()
    {
        // The char allocator is released before the byte allocator.
        m_charBufferAllocator.release();
        m_byteBufferAllocator.release();
    }

    public int getCheckedOutCount()
    {
        // Counts for both kinds are summed, e.g. 3 char buffers and 2 byte buffers checked out
        // give 5.
        return m_charBufferAllocator.getCheckedOutCount() + m_byteBufferAllocator.getCheckedOutCount();
    }

    public int getCheckedInCount()
    {
        return m_charBufferAllocator.getCheckedInCount() + m_byteBufferAllocator.getCheckedInCount();
    }
}
