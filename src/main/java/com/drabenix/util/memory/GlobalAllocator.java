package com.drabenix.util.memory;

/**
 * A process-wide allocator of references of one kind.
 *
 * @param <E> the kind of reference it hands out.
 */
public interface GlobalAllocator<E extends Reference>
{
}
