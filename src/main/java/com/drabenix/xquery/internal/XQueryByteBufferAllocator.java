/*
 * Contract for the global byte buffer allocator that LocalByteBufferAllocator layers over. It is
 * configured from an ExecutionContext plus capacity and idle-time settings, and its acquire
 * methods receive the requesting local allocator as an extra argument.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.xquery.ExecutionContext;

import java.util.Collection;

public interface XQueryByteBufferAllocator
    extends ByteBufferAllocator
{
    void initialize(ExecutionContext context);

    void setMinimumCapacity(int minimumCapacity);

    void setMaximumCapacity(int maximumCapacity);

    void setMaximumContentIdleTime(long maximumContentIdleTime);

    /**
     * Gets a buffer with <code>User</code> lock count incremented on it.
     */
    ByteBufferReference acquire(LocalByteBufferAllocator localAllocator,
                         int sizeHint);

    void acquire(LocalByteBufferAllocator localAllocator,
                 int sizeHint,
                 int numBuffers,
                 Collection<ByteBufferReference> buffers);

    void shutDown();
}
