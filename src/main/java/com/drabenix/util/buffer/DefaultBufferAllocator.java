package com.drabenix.util.buffer;

import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncByteBuffer;

/**
 * A {@link BufferAllocator} without a pool: every request gets a new buffer, and released
 * buffers are left to the garbage collector.
 */
public class DefaultBufferAllocator extends DelegatingBufferAllocator
{
    public DefaultBufferAllocator()
    {
        // Each instance has its own pair of allocators.
        super(new CharAllocator(), new ByteAllocator());
    }

    private static final class CharAllocator extends AbstractCharBufferAllocator
    {
        public Buffer acquire(int size)
        {
            assert size >= 0 : "DefaultBufferAllocator::acquire(): size is negative.";
            // The buffer starts with one user and calls this allocator back on its last release.
            return new CountedBuffer(this, size);
        }
    }

    private static final class ByteAllocator extends AbstractByteBufferAllocator
    {
        public ByteBufferReference acquire(int size)
        {
            assert size >= 0 : "DefaultBufferAllocator::acquireBytes(): size is negative.";
            // An UnsyncByteBuffer is not counted: its release does nothing, so it never comes back
            // here.
            return new UnsyncByteBuffer(size);
        }
    }

    /**
     * A char buffer of fixed size that counts its users and goes back to its allocator when the
     * last one releases it.
     */
    private static final class CountedBuffer extends CharArraySequence implements Buffer
    {
        private final Allocator m_allocator;
        /**
         * Starts at 1 because the caller of acquire is the first user.
         */
        private int m_users = 1;

        CountedBuffer(Allocator allocator, int size)
        {
            // The size is fixed; this buffer never grows.
            super(new char[size]);
            m_allocator = allocator;
        }

        /**
         * Every access to m_users holds this buffer's lock.
         */
        public synchronized Buffer copyBuffer()
        {
            ++m_users;
            return this;
        }

        public synchronized boolean isInUse()
        {
            return m_users > 0;
        }

        public synchronized int getNumberOfUsers()
        {
            return m_users;
        }

        public void release()
        {
            synchronized (this)
            {
                // Releases past zero are ignored.
                if (m_users == 0 || --m_users > 0)
                    return;
            }
            // Only the release that takes the count from 1 to 0 gets here. The allocator is called
            // after the lock is let go.
            m_allocator.release(this);
        }
    }
}
