/*
 * Reference-counted, fixed-size char buffer that hands out views without copying characters. The
 * outer buffer and every span it creates share one char array and one counter. copy(false),
 * copyBuffer and each new span add a user, and release on the buffer or on any span removes one.
 * When the counter falls from one to zero and an allocator is set, the outer buffer is passed back
 * to that allocator; reset clears the counter without that hand-back. copy(true) instead returns
 * an independent CharString that leaves the counter alone.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xquery.internal.LocalBufferAllocator;

public class ReferenceBuffer implements com.drabenix.util.buffer.Buffer
{
    /**
     * Receives the buffer when its last user releases it; null means the buffer is never handed
     * back. assignOwner can replace it.
     */
    private BufferAllocator m_bufferAllocator;
    private char[] m_buffer;
    /**
     * Set once to the array size, so the buffer always covers its whole array and its offset is
     * always zero.
     */
    private int m_length;
    /**
     * Shared by this buffer and all spans it created; the synchronized methods guard it with this
     * buffer's monitor.
     */
    private int m_referenceCount;

    public ReferenceBuffer(int size, int referenceCount)
    {
        this(null, size, referenceCount);
    }

    /**
     * The initial count is taken as given, so a caller creating the buffer for one user passes
     * one; passing zero gives a buffer that isInUse reports as free.
     */
    public ReferenceBuffer(BufferAllocator bufferAllocator, int size, int referenceCount)
    {
        assert size >= 0 : "ReferenceBuffer(): size is negative.";

        m_bufferAllocator = bufferAllocator;
        m_buffer = new char[size];
        m_length = size;
        m_referenceCount = referenceCount;
    }

    public final char charAt(int index)
    {
        return m_buffer[index];
    }

    public final int length()
    {
        return m_length;
    }

    public final CharSequence subSequence(int start, int end)
    {
        return getSubSequence(start, end);
    }

    public final String toString()
    {
        return new String(m_buffer);
    }

    /**
     * Compares char by char by value, then by length: for "abc" against "ab" the first two chars
     * match, and the shorter argument makes the result 1. An argument that is not a CharSequence,
     * including null, throws UnsupportedOperationException.
     */
    public int compareTo(Object object)
    {
        if (object instanceof CharSequence)
        {
            CharSequence charSequence = (CharSequence) object;
            int length = charSequence.length();
            int limit = (m_length < length) ? m_length : length;

            for (int i = 0; i < limit; i++)
            {
                char c1 = m_buffer[i];
                char c2 = charSequence.charAt(i);

                if (c1 < c2)
                {
                    return -1;
                }

                if (c1 > c2)
                {
                    return 1;
                }
            }

            if (length < m_length)
            {
                return 1;
            }

            if (length > m_length)
            {
                return -1;
            }

            return 0;
        }

        throw new UnsupportedOperationException("compareTo");
    }

    public Class<?> getElementClass()
    {
        return Character.TYPE;
    }

    public final char[] getArray()
    {
        return m_buffer;
    }

    public final int getOffset()
    {
        return 0;
    }

    public final int getLength()
    {
        return m_length;
    }

    /**
     * Shares this buffer instead of copying it; the caller becomes one more user and must call
     * release.
     */
    public final com.drabenix.util.buffer.Buffer copyBuffer()
    {
        incrementReferenceCount();
        return this;
    }

    public final synchronized boolean isInUse()
    {
        assert m_referenceCount >= 0 : "ReferenceBuffer::isInUse(): m_referenceCount is negative.";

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

    public void assignOwner(LocalBufferAllocator bufferAllocator)
    {
        m_bufferAllocator = bufferAllocator;
    }

    /**
     * With copyBuffer true the chars are copied into a CharString and the count is untouched;
     * otherwise this buffer is returned shared, with one more user.
     */
    public CharArrayReference copy(boolean copyBuffer)
    {
        if (copyBuffer)
        {
            return new CharString(m_buffer, 0, m_length);
        }

        incrementReferenceCount();
        return this;
    }

    /**
     * Builds a view over [start, end) without copying, and the span counts as a new user of this
     * buffer. On a buffer created with count one, getSubSequence(2, 5) gives offset 2 and length 3
     * and raises the count to two.
     */
    public CharArrayReference getSubSequence(int start, int end)
    {
        return new ReferenceBufferSpan(start, end - start);
    }

    public int indexOf(char c)
    {
        for (int i = 0; i < m_length; i++)
        {
            if (m_buffer[i] == c)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Scans from fromIndex and returns an absolute index, or -1 when fromIndex is at or past the
     * length.
     */
    public int indexOf(char c, int fromIndex)
    {
        for (int i = fromIndex; i < m_length; i++)
        {
            if (m_buffer[i] == c)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * A null argument gives false here; lengths are compared first, so a length mismatch returns
     * false without scanning.
     */
    public boolean equals(CharSequence charSequence)
    {
        if ((charSequence == null) || (m_length != charSequence.length()))
        {
            return false;
        }

        for (int i = 0; i < m_length; i++)
        {
            if (m_buffer[i] != charSequence.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof CharSequence)
        {
            result = equals((CharSequence) object);
        }

        return result;
    }

    /**
     * Zeroes the count directly, so the allocator is not called even if users remained.
     */
    public final synchronized void reset()
    {
        m_referenceCount = 0;
    }

    public synchronized void incrementReferenceCount()
    {
        m_referenceCount++;
    }

    /**
     * Decrements only while the count is positive, so extra releases at zero are ignored. Because
     * the flag is set inside the lock, only the call that moves the count from one to zero hands
     * the buffer back.
     */
    public void decrementReferenceCount()
    {
        boolean release = false;

        synchronized (this)
        {
            if (m_referenceCount > 0)
            {
                if ((--m_referenceCount == 0) && (m_bufferAllocator != null))
                {
                    release = true;
                }
            }
        }

        // Hand the buffer back to its allocator outside the lock.
        if (release)
        {
            m_bufferAllocator.release(this);
        }
    }

    /**
     * View over a range of the outer array. It has no counter of its own, and every count
     * operation goes to the outer buffer, so releasing a span is the same as releasing the buffer
     * once.
     */
    private class ReferenceBufferSpan implements com.drabenix.util.buffer.Buffer, CharArrayReference
    {
        private int m_offset;
        private int m_length;

        private ReferenceBufferSpan(int offset, int length)
        {
            incrementReferenceCount();

            m_offset = offset;
            m_length = length;
        }

        public final com.drabenix.util.buffer.Buffer copyBuffer()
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

        public final char charAt(int index)
        {
            assert (index >= 0) && (index < m_length) : "ReferenceBufferSpan::charAt(): index out of range.";

            // The index is relative to the span; the array position is the offset plus the index.
            return m_buffer[m_offset + index];
        }

        public final int length()
        {
            return m_length;
        }

        public final CharSequence subSequence(int start, int end)
        {
            return getSubSequence(start, end);
        }

        public final String toString()
        {
            return new String(m_buffer, m_offset, m_length);
        }

        public int compareTo(Object object)
        {
            if (object instanceof CharSequence)
            {
                CharSequence charSequence = (CharSequence) object;
                int length = charSequence.length();
                int limit = (m_length < length) ? m_length : length;

                for (int i = 0; i < limit; i++)
                {
                    // Uses the same ordering as the outer compareTo, but reads the array starting
                    // at this span's offset.
                    char c1 = m_buffer[i + m_offset];
                    char c2 = charSequence.charAt(i);

                    if (c1 < c2)
                    {
                        return -1;
                    }

                    if (c1 > c2)
                    {
                        return 1;
                    }
                }

                if (length < m_length)
                {
                    return 1;
                }

                if (length > m_length)
                {
                    return -1;
                }

                return 0;
            }

            throw new UnsupportedOperationException("compareTo");
        }

        public Class<?> getElementClass()
        {
            return Character.TYPE;
        }

        public final char[] getArray()
        {
            return m_buffer;
        }

        public final int getOffset()
        {
            return m_offset;
        }

        public final int getLength()
        {
            return m_length;
        }

        public final CharArrayReference copy(boolean copyBuffer)
        {
            if (copyBuffer)
            {
                return new CharString(m_buffer, m_offset, m_length);
            }

            incrementReferenceCount();
            return this;
        }

        public final void release()
        {
            decrementReferenceCount();
        }

        /**
         * Offsets add up when spans nest: on a span at offset 4, getSubSequence(1, 3) yields
         * offset 5 and length 2 over the same array, and adds a user to the outer buffer.
         */
        public final CharArrayReference getSubSequence(int start, int end)
        {
            assert (start >= 0) && (end - start <= m_length) : "ReferenceBufferSpan::getSubSequence(): start and end out of range.";

            return new ReferenceBufferSpan(m_offset + start, end - start);
        }

        /**
         * Scans only the span's range and returns a position relative to the span: with offset 4,
         * a match at array index 6 returns 2.
         */
        public int indexOf(char c)
        {
            int offset = m_offset;
            int limit = offset + m_length;

            for (int i = offset; i < limit; i++)
            {
                if (m_buffer[i] == c)
                {
                    return (i - offset);
                }
            }

            return -1;
        }

        public int indexOf(char c, int fromIndex)
        {
            assert (fromIndex >= 0) && (fromIndex < m_length) : "ReferenceBufferSpan::indexOf(): index out of range.";

            int limit = m_offset + m_length;

            for (int i = m_offset + fromIndex; i < limit; i++)
            {
                if (m_buffer[i] == c)
                {
                    return (i - m_offset);
                }
            }

            return -1;
        }

        @Override
        public final int hashCode()
        {
            return Strings.hashCode(this);
        }

        /**
         * A non-null argument is required and is checked only by assertion; a length mismatch
         * returns false before any char is read.
         */
        public boolean equals(CharSequence charSequence)
        {
            assert charSequence != null : "ReferenceBufferSpan::equals(): charSequence is null.";

            int length = charSequence.length();

            if (length == m_length)
            {
                for (int i = 0; i < length; i++)
                {
                    if (m_buffer[m_offset + i] != charSequence.charAt(i))
                    {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public boolean equals(Object object)
        {
            boolean result = false;

            if (object instanceof CharSequence)
            {
                result = equals((CharSequence) object);
            }

            return result;
        }

    }

}
