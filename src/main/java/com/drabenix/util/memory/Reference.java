package com.drabenix.util.memory;

/**
 * A piece of memory handed out by a {@link GlobalAllocator}.
 */
public interface Reference
{
}
