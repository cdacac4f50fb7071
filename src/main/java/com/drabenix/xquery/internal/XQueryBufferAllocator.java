package com.drabenix.xquery.internal;

import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xquery.ExecutionContext;

/**
 * The global XQuery <code>BufferAllocator</code>.
 */
public interface XQueryBufferAllocator
    extends BufferAllocator
{
    /**
     * Configure the buffer allocator.
     * 
     * @param executionContext the execution context for the current query
     * engine. This reference must not be <code>null</code>.
     */
    void initialize(ExecutionContext executionContext);

    /**
     * Return the buffer's minimum capacity.
     * 
     * @return the buffer's minimum capacity.
     */
    int getMinimumCapacity();

    /**
     * Return the buffer's maximum capacity.
     * 
     * @return the buffer's maximum capacity.
     */
    int getMaximumCapacity();

    /**
     * Returns current total size in bytes.
     * 
     * @return current total size in bytes.
     */
    int getSize();

    /**
     * Retrieves the <code>CharBufferAllocator</code> associated with this
     * buffer allocator.
     * 
     * @return The attached <code>CharBufferAllocator</code> instance. Note that
     * <code>null</code> is never returned.
     */
    XQueryCharBufferAllocator getCharBufferAllocator();

    /**
     * Retrieves the <code>ByteBufferAllocator</code> associated with this
     * buffer allocator.
     * 
     * @return The attached <code>ByteBufferAllocator</code> instance. Note that
     * <code>null</code> is never returned.
     */
    XQueryByteBufferAllocator getByteBufferAllocator();

    /**
     * Shuts down the allocator; it is called on the global allocator, not on local ones.
     */
    void shutDown();
}
