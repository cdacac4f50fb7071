package com.drabenix.util.buffer;

import com.drabenix.util.ArrayReference;

/**
 * Base of char buffer allocators that keep no pool (see {@link AbstractBufferAllocator}).
 */
public abstract class AbstractCharBufferAllocator extends AbstractBufferAllocator<Buffer> implements CharBufferAllocator
{
    public void release(ArrayReference reference)
    {
        // The cast picks the typed overload; without it this method would call itself forever.
        release((Buffer) reference);
    }
}
