/*
 * Marshals content into character spans. Each short becomes one char, and each string becomes a
 * length char followed by its chars, appended to a write buffer capped at the max span size. When
 * the buffer fills, bumpReference copies it into the m_marshalled array and clears it. translate
 * flushes the last span, wraps all spans in a StoreStaticContent and starts a fresh array. Headers
 * and marks write nothing, and binary data throws.
 */
package com.drabenix.xquery.compile.constructor;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.AbstractMarshaller;
import com.drabenix.xquery.plan.physical.store.StoreStaticContent;

public class MarshalledContent extends AbstractMarshaller {

    private final UnsyncStringBuffer m_writeBuffer;
    private CharArrayReference[] m_marshalled;
    private int m_count;
    private final int m_maxSpanSize = getMaxSpanSize();

    public MarshalledContent() {
        m_writeBuffer = new UnsyncStringBuffer(m_maxSpanSize);
        m_marshalled = new CharArrayReference[BLOCK_ALLOCATION_SIZE];
    }

    protected final void writeHeader(CharArrayReference header) {}

    protected final void doMark() {}

    protected final void writeShort(int n) {
        // Flushes only when the buffer is exactly full, so no span exceeds the max span size.
        if (m_maxSpanSize - m_writeBuffer.length() == 0) {
            bumpReference();
        }
        // Only the low 16 bits are kept, so the -1 null marker is stored as 0xFFFF.
        this.m_writeBuffer.append((char) (n & 0xFFFF));
    }

    protected final void writeString(CharArrayReference string) {
        if (string == null) {
            this.writeShort(-1);
        } else {
            this.writeString(string.getArray(), string.getOffset(), string.getLength());
        }
    }

    protected final void writeString(char[] chars, int offset, int length) {
        this.writeShort(length);
        // Example with an empty buffer and a 30000-char string: the length char leaves 21844 free,
        // so 21844 chars fill the first span, which is flushed, and the remaining 8156 chars start
        // the next span.
        int maxWritable = m_maxSpanSize - m_writeBuffer.length();
        while (maxWritable < length) {
            m_writeBuffer.append(chars, offset, maxWritable);
            length -= maxWritable;
            offset += maxWritable;
            bumpReference();
            maxWritable = m_maxSpanSize - m_writeBuffer.length();
        }
        m_writeBuffer.append(chars, offset, length);
    }

    protected int writeName(QName qName) {
        return qName.getUniqueId();
    }

    protected final void writeBinary(byte[] bytes, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    public final void reset() {
        m_count = 0;
        m_writeBuffer.clear();
    }

    public final CharArrayReference[] getContent() {
        // The last element is the live write buffer itself, not a copy, holding whatever has not
        // yet been flushed.
        CharArrayReference[] marshalled = new CharArrayReference[m_count + 1];
        System.arraycopy(m_marshalled, 0, marshalled, 0, m_count);
        marshalled[m_count] = copyBuffer(m_writeBuffer, true);
        return marshalled;
    }

    public void clear() {
        m_marshalled = new CharArrayReference[BLOCK_ALLOCATION_SIZE];
        m_writeBuffer.clear();
        m_count = 0;
    }

    public final StoreStaticContent translate(StoreStaticContent last, int depth, int firstNodeType, int lastNodeType,
            boolean isComplete, boolean inConstructor) {
        try {
            // Flushes the current buffer as the final span, even when it is empty. clear then
            // gives this marshaller a new array, so later writes never touch the one passed on.
            bumpReference();
            return new StoreStaticContent(last, m_marshalled, m_count, inConstructor, depth, firstNodeType, lastNodeType, isComplete);
        } finally {
            clear();
        }
    }

    private void bumpReference() {
        // Grows by BLOCK_ALLOCATION_SIZE when full, for example from 8 to 16 slots.
        if (m_count == m_marshalled.length) {
            CharArrayReference[] marshalled = new CharArrayReference[m_count + BLOCK_ALLOCATION_SIZE];
            System.arraycopy(m_marshalled, 0, marshalled, 0, m_count);
            m_marshalled = marshalled;
        }
        m_marshalled[m_count] = copyBuffer(m_writeBuffer, false);
        m_writeBuffer.clear();
        m_count += 1;
    }

    // Returns the live write buffer when useBuffer is set, otherwise a copy of it.
    protected CharArrayReference copyBuffer(CharArrayReference in, boolean useBuffer) {
        return useBuffer ? m_writeBuffer : m_writeBuffer.copy(true);
    }

    protected int getMaxSpanSize() {
        return MAX_SPAN_SIZE;
    }

    private static final int BLOCK_ALLOCATION_SIZE = 8;
    private static final int MAX_SPAN_SIZE = 21845;
}
