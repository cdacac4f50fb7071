/*
 * Contract for the global char buffer allocator that LocalCharBufferAllocator delegates to. It is
 * set up from an ExecutionContext and capacity and idle-time settings, and its acquire methods are
 * told which local allocator is requesting the buffers.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.CharBufferAllocator;
import com.drabenix.xquery.ExecutionContext;

import java.util.Collection;

public interface XQueryCharBufferAllocator
    extends CharBufferAllocator
{
    void initialize(ExecutionContext executionContext);

    void setMinimumCapacity(int minimumCapacity);

    void setMaximumCapacity(int maximumCapacity);

    void setMaximumContentIdleTime(long maximumContentIdleTime);

    /**
     * Gets a buffer with <code>User</code> lock count incremented on it.
     */
    Buffer acquire(LocalCharBufferAllocator localAllocator,
                                   int sizeHint);

    void acquire(LocalCharBufferAllocator localAllocator,
                 int sizeHint,
                 int numBuffers,
                 Collection<Buffer> buffers);

    void shutDown();
}
