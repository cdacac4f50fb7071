package com.drabenix.xquery.internal;

import com.drabenix.util.buffer.DelegatingBufferAllocator;

/**
 * An implementation of <code>com.drabenix.util.buffer.BufferAllocator</code> that
 * is responsible for creating local allocators.
 */
public class LocalBufferAllocator extends DelegatingBufferAllocator
{
    /**
     * Constructs an <code>LocalBufferAllocator</code>.
     * 
     * @param bufferAllocator the associated global allocator that this instance
     * will delegate all requests.
     */
    public LocalBufferAllocator(XQueryBufferAllocator bufferAllocator)
    {
        // Wraps both global allocators in local ones, so every buffer handed out through this
        // allocator is tracked until release.
        super(new LocalCharBufferAllocator(bufferAllocator.getCharBufferAllocator()),
              new LocalByteBufferAllocator(bufferAllocator.getByteBufferAllocator()));
    }

    public final void release()
    {
        // Outstanding buffers are reclaimed before the delegate is released, and unreleased ones
        // are reported.
        cleanUp(false);
        super.release();
    }

    public final void cleanUp(boolean silent)
    {
        ((LocalCharBufferAllocator)m_charBufferAllocator).cleanUp(silent);
        ((LocalByteBufferAllocator)m_byteBufferAllocator).cleanUp(silent);
    }
}
