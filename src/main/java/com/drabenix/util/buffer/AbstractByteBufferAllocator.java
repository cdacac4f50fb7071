package com.drabenix.util.buffer;

import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteBufferReference;

/**
 * Base of byte buffer allocators that keep no pool (see {@link AbstractBufferAllocator}).
 */
public abstract class AbstractByteBufferAllocator extends AbstractBufferAllocator<ByteBufferReference>
    implements ByteBufferAllocator
{
    public void release(ArrayReference reference)
    {
        // The cast picks the typed overload; without it this method would call itself forever.
        release((ByteBufferReference) reference);
    }
}
