package com.drabenix.util.buffer;

/**
 * A buffer that counts its users and returns to its owning {@link Allocator} when the count
 * drops to zero.
 */
public interface ReferenceCountedBuffer
{
    /**
     * Sets the count to zero without returning the buffer to its owner (used by pools).
     */
    void resetReferenceCount();

    /**
     * Adds one user, who owes one decrementReferenceCount.
     */
    void incrementReferenceCount();

    /**
     * Lowers the count; at zero the buffer is handed back to its owner, if it has one.
     */
    void decrementReferenceCount();

    /**
     * @param allocator the allocator the buffer returns to when no longer used.
     */
    void assignOwner(Allocator allocator);
}
