package com.drabenix.util.buffer;

import com.drabenix.util.ArrayReference;

/**
 * The owner of reference counted buffers: a buffer whose last reference is released hands
 * itself back through {@link #release(ArrayReference)}.
 */
public interface Allocator
{
    /**
     * Takes back a buffer that has no more users.
     *
     * @param reference the buffer.
     */
    void release(ArrayReference reference);
}
