/*
 * Byte counterpart of the reference-counted char buffer: it extends UnsyncByteBuffer with a user
 * counter and an owning allocator. The buffer and its spans share one byte array and one counter.
 * copy(false), copyBuffer and each span add a user, and release removes one. The step from one to
 * zero passes the buffer back to its allocator when one is set. copy(true) delegates to the
 * superclass copy instead of sharing.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncByteBufferSpan;
import com.drabenix.util.buffer.Allocator;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.util.buffer.ReferenceCountedBuffer;

public class ReferenceByteBuffer extends UnsyncByteBuffer implements ReferenceCountedBuffer
{
    /**
     * Declared as the general Allocator so assignOwner can install any allocator, while the
     * constructor takes a ByteBufferAllocator; null means no hand-back.
     */
    private Allocator m_allocator;
    private int m_referenceCount;

    public ReferenceByteBuffer(int size, int referenceCount)
    {
        this(null, size, referenceCount);
    }

    /**
     * The count starts at the given value; pass one for a buffer with a single user.
     */
    public ReferenceByteBuffer(ByteBufferAllocator allocator, int size, int referenceCount)
    {
        super(size);

        assert size >= 0 : "ReferenceByteBuffer(): size is negative.";

        m_allocator = allocator;
        m_referenceCount = referenceCount;
    }

    public final ByteBufferReference copyBuffer()
    {
        incrementReferenceCount();
        return this;
    }

    public final synchronized boolean isInUse()
    {
        assert m_referenceCount >= 0 : "ReferenceByteBuffer::isInUse(): m_referenceCount is negative.";

        return m_referenceCount > 0;
    }

    public final synchronized int getNumberOfUsers()
    {
        return m_referenceCount;
    }

    public void release()
    {
        decrementReferenceCount();
    }

    public ByteArrayReference copy(boolean copyBuffer)
    {
        if (copyBuffer)
        {
            return super.copy(true);
        }

        incrementReferenceCount();
        return this;
    }

    public ByteArrayReference getSubSequence(int start, int end)
    {
        return new ReferenceBufferSpan(start, end - start);
    }

    /**
     * Zeroes the count without calling the allocator, unlike decrementReferenceCount.
     */
    public final synchronized void resetReferenceCount()
    {
        m_referenceCount = 0;
    }

    public synchronized void incrementReferenceCount()
    {
        m_referenceCount++;
    }

    /**
     * Ignores calls at zero; the flag captured under the lock makes only the transition to zero
     * hand the buffer back.
     */
    public void decrementReferenceCount()
    {
        boolean release = false;

        synchronized (this)
        {
            if (m_referenceCount > 0)
            {
                if ((--m_referenceCount == 0) && (m_allocator != null))
                {
                    release = true;
                }
            }
        }

        // Hand the buffer back to its allocator outside the lock.
        if (release)
        {
            m_allocator.release(this);
        }
    }

    public void assignOwner(Allocator allocator)
    {
        m_allocator = allocator;
    }

    /**
     * Span over the outer array, built on the superclass span type. Its counting methods all act
     * on the outer buffer's counter, so each span must be released before the buffer can be freed.
     */
    private class ReferenceBufferSpan extends UnsyncByteBufferSpan
    {
        private ReferenceBufferSpan(int offset, int length)
        {
            super(ReferenceByteBuffer.this.m_buffer, offset, length);
            incrementReferenceCount();
        }

        public final ByteBufferReference copyBuffer()
        {
            incrementReferenceCount();
            return this;
        }

        public final boolean isInUse()
        {
            return m_referenceCount != 0;
        }

        public final int getNumberOfUsers()
        {
            return m_referenceCount;
        }

        public final ByteArraySequence subSequence(int start, int end)
        {
            return getSubSequence(start, end);
        }

        public final String toString()
        {
            // Decodes the span's bytes with the platform default charset.
            return new String(ReferenceByteBuffer.this.m_buffer, getOffset(), getLength());
        }

        public final ByteArrayReference copy(boolean copyBuffer)
        {
            if (copyBuffer)
            {
               return super.copy(true);
            }

            incrementReferenceCount();
            return this;
        }

        public final void release()
        {
            decrementReferenceCount();
        }

        /**
         * Offsets add up: a span at offset 3 asked for (2, 6) covers offset 5 and length 4.
         */
        public final ByteArraySequence getSubSequence(int start, int end)
        {
            assert (start >= 0) && (end - start <= getLength()) : "ReferenceBufferSpan::getSubSequence(): start and end out of range.";

            return new ReferenceBufferSpan(getOffset() + start, end - start);
        }
    }

}
