package com.drabenix.util.buffer;

import com.drabenix.util.CharArrayReference;

/**
 * A shared char buffer. Each holder owes one {@link #release()}; {@link #copyBuffer()} adds a
 * holder.
 */
public interface Buffer extends CharArrayReference
{
    /**
     * Adds a user to this buffer.
     *
     * @return this buffer.
     */
    Buffer copyBuffer();

    /**
     * @return true while the buffer has users.
     */
    boolean isInUse();

    /**
     * @return the number of users.
     */
    int getNumberOfUsers();
}
