package com.drabenix.xquery.test;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.internal.LocalBufferAllocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Char buffer for tests that counts references and records a Throwable for each live span, like
 * MonitoredCharBuffer, but without registering with the buffer monitor.
 */
public class MonitoredReferenceBuffer implements Buffer, CharArrayReference {

    protected Log m_log;
    private BufferAllocator m_bufferAllocator;
    private char[] m_buffer;
    private int m_length;
    private int m_referenceCount;

    /**
     * Keyed by per-span token because spans hash and compare by content, and two equal spans would
     * collide.
     */
    protected Map<SpanToken, Throwable> m_subSequences;
    protected boolean m_isReleased;
    protected Throwable m_debug;

    /** Class constructor */
    public MonitoredReferenceBuffer(Log log, int size, int usageCount) {
        this(log, null, size, usageCount);
    }

    /** Class constructor */
    public MonitoredReferenceBuffer(final Log log, BufferAllocator bufferAllocator,
            final int size, final int usageCount) {
        assert log != null : "MonitoredReferenceBuffer(): log is null.";
        assert size >= 0 : "MonitoredReferenceBuffer(): size is negative.";

        m_log = log;
        m_bufferAllocator = bufferAllocator;
        m_buffer = new char[size];
        m_length = size;
        // The count starts at the given value; no reference is added on construction.
        m_referenceCount = usageCount;

        m_subSequences = new HashMap<SpanToken, Throwable>();
    }

    @Override
    public Class<?> getElementClass() {
        return char.class;
    }

    /**
     * Get a char at the given index.
     * @param index
     * @return A char.
     */
    public final char charAt(int index) {
        return m_buffer[index];
    }

    /**
     * Get the length of sequence.
     * @return The length of the sequence.
     */
    public final int length() {
        return m_length;
    }

    /**
     * Inherited from CharSequence.
     * Returns a span over the given range of this buffer.
     */
    public final CharSequence subSequence(int offset, int end) {
        return getSubSequence(offset, end);
    }

    /**
     * Get the string value of the sequence.
     * @return A string value of the sequence.
     */
    @Override
    public final String toString() {
        // Uses the whole array; this matches the content because the length is the array size.
        return new String(m_buffer);
    }

    /**
     * Compares this buffer with a char sequence, char by char and then by length.
     **/
    public int compareTo(final Object object) {
        int comparable = 0;

        if (object instanceof CharSequence) {
            CharSequence other = (CharSequence) object;

            int length = other.length();
            // The shorter length bounds the loop; e.g. "abc" against "ab" compares 2 chars, then
            // the longer sorts after.
            int expectedCompletion = m_length < length ? m_length : length;

            for (int i = 0; i < expectedCompletion; ++i) {
                char myChar = m_buffer[i];
                char otherChar = other.charAt(i);

                if (myChar < otherChar) {
                    comparable = -1;
                    break;
                }

                if (myChar > otherChar) {
                    comparable = 1;
                    break;
                }
            }

            if (comparable == 0) {
                if (length < m_length) {
                    comparable = 1;
                } else if (length > m_length) {
                    comparable = -1;
                }
            }
        } else {
            String msg = "compareTo";
            throw new UnsupportedOperationException(msg);
        }

        return comparable;

    } // end method

    /**
     * Return a reference to the internal char array.
     */
    public final char[] getArray() {
        return m_buffer;
    }

    /**
     * Get the offset of the sequence.
     * @return The offset of the sequence.
     */
    public final int getOffset() {
        return 0;
    }

    /**
     * Get the length of the sequence.
     * @return The length of the sequence.
     */
    public final int getLength() {
        return m_length;
    }

    /**
     * Adds a reference to this buffer and returns it.
     */
    public final Buffer copyBuffer() {
        (m_log).debug( "Copying entire buffer [" + super.hashCode() + "]" );
        incrementReferenceCount();
        // Returns the same object, so each copyBuffer call needs its own release.
        return this;
    }

    /**
     * Indicates that the buffer is currently in use.
     * @return true if the reference count is positive, otherwise false.
     */
    public final synchronized boolean isInUse() {
        assert m_referenceCount >= 0 : "ReferenceBuffer::isInUse(): m_referenceCount is negative.";
        return (m_referenceCount > 0);
    }

    /**
     * Return the number of users of the buffer.
     * @return The current reference count of the buffer.
     */
    public final int getNumberOfUsers() {
        return m_referenceCount;
    }

    /**
     * Server method indicating the buffer is no longer required.
     */
    public void release() {
        (m_log).debug( "Releasing buffer [" + this.hashCode() + "]" );
        decrementReferenceCount();
    }

    /**
     * Return a copy of the array.
     * @return A deep copy, or a new span sharing this buffer's internal array.
     */
    public CharArrayReference copy(final boolean deep) {
        if (deep) {
            return new CharString(m_buffer, 0, m_length);
        }

        // A shallow copy is a span that holds a reference to this buffer until it is released.
        return getSubSequence(0, length());
    }

    /**
     * Returns a new ReferenceBufferSpan over the given range of this buffer.
     * @param offset The start of the fragment.
     * @param end The end of the fragment.
     * @return A new ReferenceBufferSpan.
     */
    public CharArrayReference getSubSequence(final int offset, final int end) {
        // Takes start and end and passes start and length, so (2, 5) gives a span of 3 chars. No
        // range check is done.
        return new ReferenceBufferSpan(offset, end - offset);
    }

    /**
     * Finds a char in the ReferenceBuffer.
     * @param ch The char to search.
     * @return The position of the found char or -1.
     */
    public int indexOf(final char ch) {
        int result = -1;

        for (int i = 0; i < m_length; ++i) {
            if (m_buffer[i] == ch) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Finds a char in the ReferenceBuffer.
     * @param ch The char to search.
     * @return The position of the found char or -1.
     */
    public int indexOf(final char ch, final int index) {
        int result = -1;

        // No lower bound is checked, so a negative index throws ArrayIndexOutOfBoundsException.
        for (int i = index; i < m_length; ++i) {
            if (m_buffer[i] == ch) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Compares a char sequence with ReferenceBuffer.
     * @param charSequence The char sequence to compare.
     */
    public boolean equals(final CharSequence charSequence) {
        assert charSequence != null : "ReferenceBuffer::equals(): charSequence is null.";
        boolean result = false;

        if (m_length == charSequence.length()) {
            result = true;

            for (int i = 0; i < m_length; ++i) {
                if (m_buffer[i] != charSequence.charAt(i)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public void setDebugThrowable(final Throwable throwable) {
        m_debug = throwable;
    }

    public Throwable getDebugThrowable() {
        return m_debug;
    }

    public String[] sequences() {
        Set<SpanToken> key = m_subSequences.keySet();
        String[] subSequences = new String[key.size()];
        // Starts at -1 because the index is advanced before each store.
        int i = -1;

        for (SpanToken sequence : key) {
            ++i;
            subSequences[i] = sequence.toString();
        }

        return subSequences;
    }

    public void dumpSequenceStacks() {
        for (Throwable throwable : m_subSequences.values()) {
            throwable.printStackTrace();
        }
    }

    void assignOwner(LocalBufferAllocator localBufferAllocator) {
        m_bufferAllocator = localBufferAllocator;
    }

    public final synchronized void reset() {
        // Zeroes the count without returning the buffer to its allocator or touching the recorded
        // spans.
        m_referenceCount = 0;
    }

    /** Increment the usage count associated with this buffer. Synchronized. */
    protected synchronized void incrementReferenceCount() {
        // Adding a reference after the last release prints a stack trace but still counts the
        // reference.
        if (m_isReleased) {
            Throwable throwable = new Throwable();
            throwable.printStackTrace();
        }

        ++m_referenceCount;
    }

    /** Decrement the usage count associated with this buffer. Synchronized. */
    protected synchronized void decrementReferenceCount() {
        assert (m_referenceCount != 0) : "ReferenceBuffer::decrementReferenceCount(): m_referenceCount invalid.";
        --m_referenceCount;

        if (m_referenceCount == 0) {
            // Cleared again after a pooled return so the buffer can be reused; only a buffer with
            // no allocator stays marked as released.
            m_isReleased = true;

            if (m_bufferAllocator != null) {
                m_bufferAllocator.release(this);
                m_isReleased = false;
            }
        }
    }

    /**
     * Static and empty: used only as an identity key in m_subSequences.
     */
    private static final class SpanToken {
    }

    /**
     * A span within a MonitoredReferenceBuffer, beginning at a given offset
     * and continuing for some length.  Allows reference manipulation of
     * the parent buffer.
     */
    private class ReferenceBufferSpan implements Buffer, CharArrayReference {
        private int m_offset;
        private int m_length;
        private boolean m_isReleased;
        private final SpanToken m_spanToken;

        /** Class constructor */
        private ReferenceBufferSpan(final int offset, final int length) {
            // Counts the reference before the span is recorded, so the parent stays in use while
            // the span exists.
            incrementReferenceCount();
            m_offset = offset;
            m_length = length;
            m_spanToken = new SpanToken();

            (m_log).debug( "Created span (" + this + ") ["
                    + hashCode() + "]" );

            // Unlike MonitoredCharBuffer, the Throwable carries no thread name, only the creating
            // stack.
            Throwable throwable = m_subSequences.put(m_spanToken, new Throwable());
            assert throwable == null : "MonitoredReferenceBuffer(): pre-existing!";
        }

        @Override
        public Class<?> getElementClass() {
            return char.class;
        }

        /**
         * Adds a reference to the parent buffer and returns this span.
         */
        public final Buffer copyBuffer() {
            (m_log).debug( "Copying span (" + this + ") ["
                    + this.hashCode() + "]" );
            incrementReferenceCount();
            return this;
        }

        /**
         * Indicates that the buffer is currently in use.
         * @return true if the reference count is non-zero, otherwise false.
         */
        public final boolean isInUse() {
            return (m_referenceCount != 0);
        }

        /**
         * Return the number of users of the buffer.
         * @return The current reference count of the parent buffer.
         */
        public final int getNumberOfUsers() {
            return m_referenceCount;
        }

        /**
         * Get a char at the given index.
         * @param index
         * @return A char.
         */
        public final char charAt(final int index) {
            assert index >= 0 && index < m_length : "ReferenceBufferSpan::charAt(): index out of range.";
            // Indexes relative to the span's offset; e.g. offset 4, index 2 reads array slot 6.
            return m_buffer[m_offset + index];
        }

        /**
         * Get the length of sequence.
         * @return The length of the sequence.
         */
        public final int length() {
            return m_length;
        }

        /**
         * Inherited from CharSequence.
         * Returns a span over the given range of this span.
         */
        public final CharSequence subSequence(final int offset, final int end) {
            return getSubSequence(offset, end);
        }

        /**
         * Get the string value of the sequence.
         * @return A string value of the sequence.
         */
        @Override
        public final String toString() {
            return new String(m_buffer, m_offset, m_length);
        }

        /**
         * Compares this span with a char sequence, char by char and then by length.
         **/
        public int compareTo(final Object object) {
            int comparable = 0;

            if (object instanceof CharSequence) {
                CharSequence other = (CharSequence) object;

                int length = other.length();
                int expectedCompletion = m_length < length ? m_length : length;

                for (int i = 0; i < expectedCompletion; ++i) {
                    char myChar = m_buffer[i + m_offset];
                    char otherChar = other.charAt(i);

                    if (myChar < otherChar) {
                        comparable = -1;
                        break;
                    }

                    if (myChar > otherChar) {
                        comparable = 1;
                        break;
                    }
                }

                if (comparable == 0) {
                    if (length < m_length) {
                        comparable = 1;
                    } else if (length > m_length) {
                        comparable = -1;
                    }
                }
            } else {
                String msg = "compareTo";
                throw new UnsupportedOperationException(msg);
            }

            return comparable;
        }

        /**
         * Return a reference to the parent's char array.
         */
        public final char[] getArray() {
            return m_buffer;
        }

        /**
         * Get the offset of the sequence.
         * @return The offset of the sequence.
         */
        public final int getOffset() {
            return m_offset;
        }

        /**
         * Get the length of the sequence.
         * @return The length of the sequence.
         */
        public final int getLength() {
            return m_length;
        }

        /**
         * Return a copy of the array.
         * @return A deep copy, or a new span sharing the parent's internal buffer.
         */
        public final CharArrayReference copy(final boolean deep) {
            if (deep) {
                return new CharString(m_buffer, m_offset, m_length);
            }

            return getSubSequence(0, length());
        }

        /**
         * Server method indicating the sequence is no longer required.
         */
        public final void release() {
            (m_log).debug( "Releasing span (" + this + ") ["
                    + this.hashCode() + "]" );
            // The parent is decremented before the double-release check, so a second release still
            // lowers the count.
            decrementReferenceCount();

            if (!m_isReleased) {
                m_isReleased = true;
            } else {
                Throwable throwable = new Throwable();
                throwable.printStackTrace();
            }

            m_subSequences.remove(m_spanToken);
        }

        /**
         * Returns a new ReferenceBufferSpan over the given range of this span.
         * The method does a range checking.
         * @param offset The start of the fragment.
         * @param end The end of the fragment.
         * @return A new ReferenceBufferSpan.
         */
        public final CharArrayReference getSubSequence(final int offset, final int end) {
            assert offset >= 0 && (end - offset) <= m_length : "ReferenceBufferSpan::getSubSequence(): start and end out of range.";
            // Positions are relative to this span; e.g. a span at 10 asked for (2, 5) gives a span
            // at 12 of length 3.
            return new ReferenceBufferSpan(m_offset + offset, end - offset);
        }

        /**
         * Finds a char in the ReferenceBufferSpan.
         * @param ch The char to search.
         * @return The position of the found char or -1.
         */
        public int indexOf(final char ch) {
            int result = -1;
            int endOfBuffers = m_offset + m_length;

            for (int i = m_offset; i < endOfBuffers; ++i) {
                if (m_buffer[i] == ch) {
                    // Returns a position relative to the span, not to the array.
                    result = i - m_offset;
                    break;
                }
            }

            return result;
        }

        /**
         * Finds a char in the ReferenceBufferSpan.
         * @param ch The char to search.
         * @return The position of the found char or -1.
         */
        public int indexOf(final char ch, final int index) {
            assert index >= 0 && index < m_length : "ReferenceBufferSpan::indexOf(): index out of range.";
            int result = -1;
            int endOfBuffers = m_offset + m_length;

            for (int i = m_offset + index; i < endOfBuffers; ++i) {
                if (m_buffer[i] == ch) {
                    result = i - m_offset;
                    break;
                }
            }

            return result;
        }

        /**
         * Return a hashcode for the sequence.
         * @return The hashcode of the span's characters.
         */
        @Override
        public final int hashCode() {
            // Content-based hash, so equal chars give equal hashes across spans and other
            // sequences.
            return Strings.hashCode( this );
        }

        /**
         * Compares a char sequence with ReferenceBufferSpan.
         * @param charSequence The char sequence to compare.
         */
        public boolean equals(final CharSequence charSequence) {
            assert charSequence != null : "ReferenceBufferSpan::equals(): charSequence is null.";
            boolean result = false;
            int sequenceLength = charSequence.length();

            if (sequenceLength == m_length) {
                result = true;

                for (int i = 0; i < sequenceLength; i++) {
                    if (m_buffer[m_offset + i] != charSequence.charAt(i)) {
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }

        /** Compares this instance with the specified object. */
        @Override
        public boolean equals(final Object object) {
            boolean result = false;

            if (object instanceof CharSequence) {
                // Any CharSequence with the same chars is equal, but the reverse comparison from
                // the other object need not hold.
                result = equals((CharSequence) object);
            }

            return result;
        } // end method

    } // end ReferenceBufferSpan

} // end MonitoredReferenceBuffer

//
// END OF FILE
//
