package com.drabenix.xquery.test;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Allocator;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.CharBufferAllocator;
import com.drabenix.util.buffer.ReferenceCountedBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.common.BufferManager;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Char buffer for tests that counts references and records a Throwable for each live span, so
 * spans never released can be listed with the stack that created them. While the count is above
 * zero the buffer is registered with the BufferManager monitor.
 */
public class MonitoredCharBuffer implements Buffer, CharArrayReference, ReferenceCountedBuffer, MonitoredBuffer {

    protected Log m_log;
    private Allocator m_allocator;
    private char[] m_buffer;
    private int m_length;
    private int m_referenceCount;

    /**
     * Keyed by a fresh token per span rather than by the span itself, because spans hash and
     * compare by content and two equal spans would collide.
     */
    protected Map<ReferenceBufferSpan.SpanToken, Throwable> m_subSequences;
    protected boolean m_isReleased;
    protected Throwable m_debug;

    /** Class constructor */
    public MonitoredCharBuffer(Log log, int size, int usageCount) {
        this(log, null, size, usageCount);
    }

    /** Class constructor */
    public MonitoredCharBuffer(final Log log, CharBufferAllocator charBufferAllocator,
            final int size, final int usageCount) {
        assert log != null : "MonitoredCharBuffer(): log is null.";
        assert size >= 0 : "MonitoredCharBuffer(): size is negative.";

        m_log = log;
        m_allocator = charBufferAllocator;
        // The array is never resized, so the length always equals the array size given here.
        m_buffer = new char[size];
        m_length = size;
        // A pooled buffer starts at zero and gains its first reference on checkout; a buffer made
        // outside the pool starts at one.
        m_referenceCount = usageCount;

        m_subSequences = new HashMap<ReferenceBufferSpan.SpanToken, Throwable>();
    }

    /**
     * Inherited from CharSequence.
     * This method provides a subset of the functionality used by buffers to
     * read only char sequences.
     * DO NOT USE THIS.  USE THE FULL CAPABILITY INSTEAD.
     **/
    public final char charAt(int index) {
        return m_buffer[index];
    }

    /**
     * Inherited from CharSequence.
     * This method provides a subset of the functionality used by buffers to
     * read only char sequences.
     * DO NOT USE THIS.  USE THE FULL CAPABILITY INSTEAD.
     **/
    public final int length() {
        return m_length;
    }

    /**
     * Inherited from CharSequence.
     * Returns a span over the given range of this buffer.
     **/
    public final CharSequence subSequence(int start, int end) {
        return getSubSequence(start, end);
    }

    /**
     * Inherited from CharSequence.
     * This method provides a subset of the functionality used by buffers to
     * read only char sequences.
     **/
    @Override
    public final String toString() {
        // Uses the whole array, which matches the content because the offset is always 0 and the
        // length is the array size.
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
            // falls through to the length check.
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

            // When one is a prefix of the other, the shorter sorts first, so "ab" < "abc".
            if (comparable == 0) {
                if (length < m_length) {
                    comparable = 1;
                } else if (length > m_length) {
                    comparable = -1;
                }
            }
        } else {
            // Only CharSequence values are comparable; anything else, including null, throws.
            String msg = "compareTo";
            throw new UnsupportedOperationException(msg);
        }

        return comparable;

    } // end method

    /** Assignment operator to assign a new allocator. */
    public void assignOwner(final Allocator allocator) {
        m_allocator = allocator;
    }

    /** Return a reference to the char array, full or sequence internal */
    public final char[] getArray() {
        return m_buffer;
    }

    /** Return the offset of the content within the array. */
    @Override
    public final int getOffset() {
        return 0;
    }

    /** Return the length of the content. */
    @Override
    public final int getLength() {
        return m_length;
    }

    /** Adds a reference to this buffer and returns it. */
    @Override
    public final Buffer copyBuffer() {
        (m_log).debug( "Copying entire buffer [" + super.hashCode() + "]" );
        // Returns the same object, so every copyBuffer call must be matched by its own release.
        incrementReferenceCount();
        return this;
    }

    /** Indicates that the buffer is currently in use. */
    public final synchronized boolean isInUse() {
        assert m_referenceCount >= 0 : "MonitoredCharBuffer::isInUse(): m_referenceCount is negative.";
        return (m_referenceCount > 0);
    }

    /** Return the current reference count of the buffer. */
    public final int getNumberOfUsers() {
        return m_referenceCount;
    }

    /** Server method indicating the buffer is no longer required. */
    public void release() {
        (m_log).debug( "Releasing buffer [" + this.hashCode() + "]" );
        decrementReferenceCount();
    }

    @Override
    public Class<?> getElementClass() {
        return char.class;
    }

    /** Return a copy of the array */
    public CharArrayReference copy(final boolean deep) {
        if (deep) {
            // A deep copy holds its own chars and adds no reference to this buffer.
            return new CharString(m_buffer, 0, m_length);
        }

        // A shallow copy is a span, which adds a reference and must be released separately.
        return getSubSequence(0, length());
    }

    /** Return a subsequence of this buffer. */
    public CharArrayReference getSubSequence(final int offset, final int end) {
        // Takes start and end and passes start and length, so (2, 5) gives a span of 3 chars at
        // offset 2. No range check is done here.
        return new ReferenceBufferSpan(offset, end - offset);
    }

    public int indexOf(final char target) {
        for (int i = 0; i < m_length; ++i) {
            if (m_buffer[i] == target) {
                return i;
            }
        }

        return -1;
    }

    public int indexOf(final char target, final int index) {
        // No lower bound is checked, so a negative index throws ArrayIndexOutOfBoundsException.
        for (int i = index; i < m_length; ++i) {
            if (m_buffer[i] == target) {
                return i;
            }
        }

        return -1;
    }

    public boolean equals(final CharSequence charSequence) {
        assert charSequence != null : "MonitoredCharBuffer::equals(): charSequence is null.";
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
        Set<ReferenceBufferSpan.SpanToken> key = m_subSequences.keySet();
        String[] subSequences = new String[key.size()];
        // Starts at -1 because the index is advanced before each store.
        int i = -1;

        for (ReferenceBufferSpan.SpanToken sequence: key) {
            ++i;
            // SpanToken has no toString override, so these strings identify tokens, not contents.
            subSequences[i] = sequence.toString();
        }

        return subSequences;
    }

    public void dumpSequenceStacks() {
        for (Throwable throwable : m_subSequences.values()) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns false and prints nothing when no spans are outstanding.
     */
    public synchronized boolean dumpSequenceStacks(final PrintWriter printWriter) {
        boolean dumpedSequences = false;

        if (!m_subSequences.isEmpty()) {
            dumpedSequences = true;

            for (Throwable throwable : m_subSequences.values()) {
                throwable.printStackTrace(printWriter);
            }
        }

        return dumpedSequences;
    }

    public final synchronized void resetReferenceCount() {
        m_referenceCount = 0;

        // Leaves the monitor only when no spans are still recorded, so buffers with open spans
        // remain listed.
        if (m_subSequences.size() == 0) {
            BufferManager.getInstance().removeBufferFromMonitor(this);
        }
    }

    /** Increment the usage count associated with this buffer. Synchronized. */
    public synchronized void incrementReferenceCount() {
        // Adding a reference after the last release prints a stack trace but still counts the
        // reference.
        if (m_isReleased) {
            Throwable throwable = new Throwable();
            throwable.printStackTrace();
        }

        ++m_referenceCount;

        // Registers on the move from 0 to 1, so a buffer is added to the monitor once per period
        // of use.
        if (m_referenceCount == 1) {
            BufferManager.getInstance().addBufferToMonitor(this);
        }
    }

    /** Decrement the usage count associated with this buffer. Synchronized. */
    public synchronized void decrementReferenceCount() {
        assert (m_referenceCount != 0) : "MonitoredCharBuffer::decrementReferenceCount(): m_referenceCount invalid.";
        --m_referenceCount;

        if (m_referenceCount == 0) {
            // Set before handing back to the allocator and cleared after, so a buffer that was
            // returned to a pool can be checked out again without a warning. Only a buffer with no
            // allocator stays marked.
            m_isReleased = true;

            if (m_allocator != null) {
                m_allocator.release(this);
                m_isReleased = false;
            }

            // Runs after the allocator release, so the monitor drops the buffer each time the
            // count reaches zero.
            BufferManager.getInstance().removeBufferFromMonitor(this);
        }
    }

    /**
     * A span within a MonitoredCharBuffer, beginning at a given offset
     * and continuing for some length.  Allows reference manipulation of
     * the parent buffer.
     */
    private class ReferenceBufferSpan implements Buffer, CharArrayReference {
        private int m_offset;
        private int m_length;
        private boolean m_isReleased;
        private int m_spanReferenceCount = 1;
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

            // Records the creating thread and stack so a span never released can be traced to
            // where it was made.
            Throwable throwable = m_subSequences.put(
                    m_spanToken, new Throwable( Thread.currentThread().toString() ) );
            assert throwable == null : "MonitoredCharBuffer(): pre-existing!";
        }

        /**
         * Adds a reference to the parent buffer and returns this span.
         */
        @Override
        public final Buffer copyBuffer() {
            (m_log).debug( "Copying span (" + this + ") ["
                    + this.hashCode() + "]" );
            incrementReferenceCount();
            ++m_spanReferenceCount;
            return this;
        }

        /**
         * Indicates that the buffer is currently in use.
         * @return true if the reference count is non-zero, otherwise false.
         */
        @Override
        public final boolean isInUse() {
            // Reports the parent's count, so it stays true while any other span or holder still
            // refers to the parent.
            return (m_referenceCount != 0);
        }

        /**
         * Return the number of users of the buffer.
         * @return The current reference count of the parent buffer.
         */
        @Override
        public final int getNumberOfUsers() {
            return m_referenceCount;
        }

        /**
         * Get a char at the given index.
         * @param index
         * @return A char.
         */
        @Override
        public final char charAt(final int index) {
            assert index >= 0 && index < m_length : "ReferenceBufferSpan::charAt(): index out of range.";
            // Indexes relative to the span's offset; e.g. offset 4, index 2 reads array slot 6.
            return m_buffer[m_offset + index];
        }

        /**
         * Get the length of sequence.
         * @return The length of the sequence.
         */
        @Override
        public final int length() {
            return m_length;
        }

        /**
         * Inherited from CharSequence.
         * Returns a span over the given range of this span.
         */
        @Override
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
        @Override
        public int compareTo(final Object object) {
            int comparable = 0;

            if (object instanceof CharSequence) {
                CharSequence other = (CharSequence) object;

                int length = other.length();
                int expectedCompletion = m_length < length ? m_length : length;

                for (int i = 0; i < expectedCompletion; ++i) {
                    // Reads from the span's offset while the other sequence is read from 0.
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
         * Return the element type of the span.
         */
        @Override
        public Class<?> getElementClass() {
            return char.class;
        }

        /**
         * Return a reference to the parent's char array.
         */
        @Override
        public final char[] getArray() {
            return m_buffer;
        }

        /**
         * Get the offset of the sequence.
         * @return The offset of the sequence.
         */
        @Override
        public final int getOffset() {
            return m_offset;
        }

        /**
         * Get the length of the sequence.
         * @return The length of the sequence.
         */
        @Override
        public final int getLength() {
            return m_length;
        }

        /**
         * Return a copy of the array.
         * @return A deep copy, or a new span sharing the parent's internal buffer.
         */
        @Override
        public final CharArrayReference copy(final boolean deep) {
            if (deep) {
                return new CharString(m_buffer, m_offset, m_length);
            }

            // Builds a new span over this span's range and records it under a new token.
            return getSubSequence(0, length());
        }

        /**
         * Server method indicating the sequence is no longer required.
         */
        @Override
        public final void release() {
            (m_log).debug( "Releasing span (" + this + ") ["
                    + this.hashCode() + "]" );
            // The parent is decremented before the double-release check, so a second release still
            // lowers the count.
            decrementReferenceCount();

            // A release after the span's last reference prints a stack trace instead of failing.
            if (!m_isReleased) {
                m_isReleased = (--m_spanReferenceCount == 0);
            } else {
                Throwable throwable = new Throwable();
                throwable.printStackTrace();
            }

            // Once the span's last reference is released, the token is removed from the parent's
            // map even when the parent has reached zero and been released.
            if (m_isReleased) {
                m_subSequences.remove(m_spanToken);
            }
        }

        /**
         * Returns a new ReferenceBufferSpan over the given range of this span.
         * The method does a range checking.
         * @param offset The start of the fragment.
         * @param end The end of the fragment.
         * @return A new ReferenceBufferSpan.
         */
        @Override
        public final CharArrayReference getSubSequence(final int offset, final int end) {
            // Positions are relative to this span and are moved to array positions by adding
            // m_offset; e.g. a span at 10, asked for (2, 5), gives a span at 12 of length 3.
            assert offset >= 0 && (end - offset) <= m_length : "ReferenceBufferSpan::getSubSequence(): start and end out of range.";
            return new ReferenceBufferSpan(m_offset + offset, end - offset);
        }

        /**
         * Finds a char in the ReferenceBufferSpan.
         * @param ch The char to search.
         * @return The position of the found char or -1.
         */
        @Override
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
        @Override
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
            // Hashes the characters, so equal content gives equal hashes across spans and other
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

        /**
         * Identity-only key: each span gets a unique entry in m_subSequences whatever its content.
         */
        private final class SpanToken {
        }
    }
}

//
// END OF FILE
//
