/*
 * Holds a fixed-length char array whose lifetime is governed by a shared reference count. When
 * decrementReferenceCount brings the count from one to zero and an allocator is assigned, the
 * buffer hands itself back through that allocator's release. Holders share the buffer through
 * copyBuffer or copy(false), each of which adds one user, and balance each with release.
 * Subsequences are ReferenceBufferSpan views over the same array: creating or copying a span
 * increments the enclosing count and releasing a span decrements it, so the buffer goes back only
 * after every span and direct holder has released. Comparison, equality and search work character
 * by character over the visible range.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Allocator;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.CharBufferAllocator;
import com.drabenix.util.buffer.ReferenceCountedBuffer;

/**
 * Reference counted buffer of characters.
 */
public class ReferenceCharBuffer implements Buffer, ReferenceCountedBuffer {
    // Private member data.
    /**
     * Parent allocator.
     * @invariant m_allocator == null || m_allocator points to the allocator that allocated this
     *            buffer.
     */
    private Allocator m_allocator;
    /** The base buffer. */
    private char[] m_buffer;
    /** Length of this sequence. */
    private int m_length;
    /**
     * Reference count of this object.
     * @invariant m_referenceCount contains the number of threads that are currently using this
     *            buffer.
     */
    private int m_referenceCount;


    // Public interface.
    /** Copy constructor */
    public ReferenceCharBuffer(CharArrayReference s) {
        // Delegating with a null allocator and a count of zero sizes the array to exactly the
        // source length, so the copy fills it completely. Reaching zero users does not return this
        // buffer anywhere unless assignOwner is called first.
        this(null, s.length(), 0);
        System.arraycopy(s.getArray(), s.getOffset(), m_buffer, 0, m_length);
    }

    /** Constructor. */
    public ReferenceCharBuffer(int capacity, int referenceCount) {
        // No allocator is attached, so a drop to zero users only updates the counter.
        this(null, capacity, referenceCount);
    }

    /** Constructor. */
    public ReferenceCharBuffer(CharBufferAllocator allocator, int capacity,
            int referenceCount) {
        assert capacity >= 0 : "ReferenceCharBuffer(): size is negative.";
        m_allocator = allocator;
        // Capacity and length are set to the same value, so the whole array is the visible
        // content; toString depends on this by converting the entire array.
        m_buffer = new char[capacity];
        m_length = capacity;
        m_referenceCount = referenceCount;
    }

    public final char charAt(int i) {
        return m_buffer[i];
    }

    public final int length() {
        return m_length;
    }

    public final CharSequence subSequence(int start, int end) {
        return getSubSequence(start, end);
    }

    public final String toString() {
        return new String(m_buffer);
    }

    public final synchronized void resetReferenceCount() {
        m_referenceCount = 0;
    }


    /**
     * Increments reference count of this object.
     */
    public synchronized void incrementReferenceCount() {
        m_referenceCount += 1;
    }

    /**
     * Decrements reference count of this object.
     */
    public void decrementReferenceCount() {
        // A count already at zero is left unchanged, so extra releases neither go negative nor
        // return the buffer twice. For example, a count of 2 drops to 1 with no release, and 1
        // drops to 0 with a release when an allocator is set. The allocator is called after the
        // synchronized block, so this buffer's lock is not held during that call.
        boolean needsRelease = false;
        synchronized (this) {
            if (m_referenceCount > 0) {
                --m_referenceCount;
                if (m_referenceCount == 0) {
                    needsRelease = m_allocator != null;
                }
            }
        }

        // Return ourselves to the allocator if necessary.
        if (needsRelease)
            m_allocator.release(this);
    }

    // Fulfill the vows of CharArrayReference (which implements CharSequence and Comparable)
    //-------------------------------------------------------------------------------------

    public int compareTo(Object o) {
        if (o instanceof CharSequence) {
            int len1 = m_length;
            CharSequence s = (CharSequence) o;

            int len2 = s.length();
            // Characters are compared only up to the shorter length; if they all match, the
            // shorter sequence sorts first. For example, "ab" against "abc" returns -1. The result
            // is always -1, 0 or 1, never a character difference.
            int n = len1 < len2 ? len1 : len2;
            int i = 0;

            while (i < n) {
                char c1 = m_buffer[i];
                char c2 = s.charAt(i++);

                if (c1 < c2)
                    return -1;
                if (c1 > c2)
                    return 1;
            }
            if (len2 < len1)
                return 1;
            if (len2 > len1)
                return -1;
            return 0;
        }
        else {
            throw new UnsupportedOperationException("compareTo");
        }
    }

    //-------------------------------------------------------------------------------------
    // End The vows of CharArrayReference (which implements CharSequence and Comparable)

    //-------------------------------------------------------------------------------------
    // Fulfill buffer CharArrayReference pact.

    public Class<?> getElementClass() {
        return char.class;
    }

    public final char[] getArray() {
        return m_buffer;
    }

    public final int getOffset() {
        // A whole buffer always starts at index zero of its own array, unlike a span.
        return 0;
    }

    public final int getLength() {
        return m_length;
    }

    public final Buffer copyBuffer() {
        // Shares this instance rather than its characters; the caller now holds one reference and
        // must balance it with release.
        incrementReferenceCount();
        return this;
    }

    public final synchronized boolean isInUse() {
        assert m_referenceCount >= 0 : "ReferenceCharBuffer::isInUse(): m_referenceCount is negative.";
        return m_referenceCount > 0;
    }

    public final synchronized int getNumberOfUsers() {
        return m_referenceCount;
    }

    public void release() {
        decrementReferenceCount();
    }

    public CharArrayReference copy(boolean forceCopy) {
        if (forceCopy) {
            // A forced copy is an independent CharString that holds no reference on this buffer,
            // so it needs no release.
            return new CharString(m_buffer, 0, m_length);
        }
        else {
            incrementReferenceCount();
            return this;
        }
    }

    public CharArrayReference getSubSequence(int start, int end) {
        // End is converted to a length. For example, getSubSequence(2, 5) gives a span at offset 2
        // with length 3. The span constructor adds a user, so the returned span must be released.
        return new ReferenceBufferSpan(start, end - start);
    }

    public int indexOf(char c) {
        for (int i = 0; i < m_length; ++i) {
            if (m_buffer[i] == c)
                return i;
        }
        return -1;
    }

    public int indexOf(char c, int currentIndex) {
        int s = m_length;
        // Returns an absolute index from currentIndex onward. A currentIndex at or past the length
        // returns -1 without reading the array.
        for (int i = currentIndex; i < s; ++i) {
            if (m_buffer[i] == c)
                return i;
        }
        return -1;
    }

    public boolean equals(CharSequence other) {
        // A null argument returns false. Lengths must match before any characters are compared.
        if (other != null) {
            int len = other.length();
            if (m_length == len) {
                for (int i = 0; i < m_length; ++i) {
                    if (m_buffer[i] != other.charAt(i))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /** Performs a character by character comparison */
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof CharSequence)
            result = equals((CharSequence) other);
        return result;
    }

    //-------------------------------------------------------------------------------------
    // end buffer CharArrayReference pact.

    /**
     * Assigns an owner to this object.
     * @param allocator The owner.
     * @preconditions m_allocator == null,
     *                allocator points to the owning allocator and not null.
     * @postconditions m_allocator == null || m_allocator points to the owning allocator and not
     *                 null.
     */
    public void assignOwner(Allocator allocator) {
        // Replaces any earlier owner. The owner set here receives the release call when the count
        // next reaches zero.
        m_allocator = allocator;
    }

    /**
     * Has no count or array of its own: it reads the enclosing buffer's array through an offset
     * and shares that buffer's reference count.
     */
    private class ReferenceBufferSpan implements CharArrayReference, Buffer {
        private int m_offset, m_length;

        /**
         * Constructor for ReferenceBufferSpan.
         * @param offset
         *            The offset at which this span starts.
         * @param length
         *            The length of this span.
         */
        private ReferenceBufferSpan(int offset, int length) {
            // Each span counts as one user of the enclosing buffer until it is released.
            ReferenceCharBuffer.this.incrementReferenceCount();
            m_offset = offset;
            m_length = length;
        }

        //-------------------------------------------------------------------------------------
        // Fulfill buffer CharArrayReference pact.

        public final Buffer copyBuffer() {
            ReferenceCharBuffer.this.incrementReferenceCount();
            return this;
        }

        public final boolean isInUse() {
            // Reports the enclosing buffer's count, so it reflects every holder and span, not only
            // this one.
            return ReferenceCharBuffer.this.m_referenceCount != 0;
        }

        public final int getNumberOfUsers() {
            return ReferenceCharBuffer.this.m_referenceCount;
        }

        //-------------------------------------------------------------------------------------

        public final char charAt(int i) {
            assert (i >= 0 && i < m_length) : "ReferenceBufferSpan::charAt(): index out of range.";
            // Maps a span index to an array index by adding the offset. For example, offset 2 with
            // i of 1 reads array element 3.
            return ReferenceCharBuffer.this.m_buffer[m_offset + i];
        }

        public final int length() {
            return m_length;
        }

        public final CharSequence subSequence(int start, int end) {
            return getSubSequence(start, end);
        }

        public final String toString() {
            return new String(ReferenceCharBuffer.this.m_buffer, m_offset, m_length);
        }

        // Fulfill the vows of CharArrayReference (which implements CharSequence and Comparable)
        //-------------------------------------------------------------------------------------

        public int compareTo(Object o) {
            if (o instanceof CharSequence) {
                int len1 = m_length;
                CharSequence s = (CharSequence) o;

                int len2 = s.length();
                int n = len1 < len2 ? len1 : len2;
                int i = 0;

                while (i < n) {
                    // m_buffer here is the enclosing buffer's array, so the span offset is added
                    // to each index.
                    char c1 = m_buffer[i + m_offset];
                    char c2 = s.charAt(i++);

                    if (c1 < c2)
                        return -1;
                    if (c1 > c2)
                        return 1;
                }
                if (len2 < len1)
                    return 1;
                if (len2 > len1)
                    return -1;
                return 0;
            }
            else {
                throw new UnsupportedOperationException("compareTo");
            }
        }

        //-------------------------------------------------------------------------------------
        // Fulfill CharArrayReference pact.

        public Class<?> getElementClass() {
            // The array's component type is char, so this returns the same class as the enclosing
            // buffer.
            return m_buffer.getClass().getComponentType();
        }

        public final char[] getArray() {
            return ReferenceCharBuffer.this.m_buffer;
        }

        public final int getOffset() {
            return m_offset;
        }

        public final int getLength() {
            return m_length;
        }

        public final CharArrayReference copy(boolean forceCopy) {
            if (forceCopy) {
                // Copies only this span's range into an independent string that holds no
                // reference.
                return new CharString(ReferenceCharBuffer.this.m_buffer, m_offset, m_length);
            }
            // A non-forced copy returns this same span object and adds one user to the enclosing
            // count.
            ReferenceCharBuffer.this.incrementReferenceCount();
            return this;
        }

        public final void release() {
            ReferenceCharBuffer.this.decrementReferenceCount();
        }

        public final CharArrayReference getSubSequence(int start, int end) {
            // Start and end are relative to this span and become absolute by adding m_offset. For
            // example, a span at offset 4 given (1, 3) yields offset 5 with length 2, and that new
            // span adds its own user.
            assert start >= 0 && (end - start) <= m_length : "ReferenceBufferSpan::getSubSequence(): start and end out of range.";
            return new ReferenceBufferSpan(m_offset + start, end - start);
        }

        public int indexOf(char c) {
            for (int i = m_offset, s = m_offset + m_length; i < s; ++i) {
                if (ReferenceCharBuffer.this.m_buffer[i] == c)
                    return i - m_offset;
            }
            return -1;
        }

        public int indexOf(char c, int currentIndex) {
            assert currentIndex >= 0 && currentIndex < m_length : "ReferenceBufferSpan::indexOf(): index out of range.";
            // The search starts at the span-relative currentIndex and stops at the span's end, not
            // the array's end.
            for (int i = m_offset + currentIndex, s = m_offset + m_length; i < s; ++i) {
                if (ReferenceCharBuffer.this.m_buffer[i] == c)
                    return i - m_offset;
            }
            return -1;
        }

        public final int hashCode() {
            return Strings.hashCode(this);
        }

        public boolean equals(CharSequence other) {
            assert other != null : 
                "ReferenceBufferSpan::equals(): charSequence is null.";
            // Null is excluded only by the assertion. With assertions disabled, a null argument
            // throws NullPointerException here.
            int len = other.length();
            if (len == m_length) {
                for (int i = 0; i < len; ++i) {
                    if (ReferenceCharBuffer.this.m_buffer[m_offset + i] != other
                            .charAt(i))
                        return false;
                }
                return true;
            }
            return false;
        }

        /** Performs a character by character comparison */
        public boolean equals(Object other) {
            boolean result = false;
            // Any argument that is not a CharSequence compares unequal.
            if (other instanceof CharSequence)
                result = equals((CharSequence) other);
            return result;
        }

        //-------------------------------------------------------------------------------------
        // end CharArrayReference pact.
    }
}
