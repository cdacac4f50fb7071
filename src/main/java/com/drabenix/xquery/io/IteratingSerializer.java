/*
 * Presents the nodes of an InputSequence as a UTF-8 byte stream. Each node is serialized by the
 * NodeIterator through an OutputSequenceSerializer into LocalOutputStream, which writes straight
 * into the caller's array while room is left and spills any excess into m_unsyncByteBuffer. Later
 * reads drain that spill buffer from m_readOffset before asking for another node. Unless single
 * binding is set, an exhausted iterator makes the stream advance the input sequence and go on with
 * its next item.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class IteratingSerializer extends InputStream {
    private final OutputSequenceSerializer m_outputSequenceSerializer;
    private final InputSequence m_inputSequence;
    private final NodeIterator m_nodeIterator;
    private final boolean m_isSingleBinding;
    private final UnsyncByteBuffer m_unsyncByteBuffer;
    /**
     * This is the caller's array that LocalOutputStream fills directly, starting at m_writeOffset.
     * m_writeLength is how many bytes it may still put there before spilling.
     */
    private byte[] m_writeBuffer;
    private int m_writeOffset;
    private int m_readOffset;
    private int m_writeLength;
    /**
     * Any write sets this, so next() can tell whether a node produced output.
     */
    private boolean m_isDataWritten;

    public IteratingSerializer(InputSequence inputSequence, boolean isSingleBinding) {
        m_inputSequence = inputSequence;
        m_isSingleBinding = isSingleBinding;
        m_nodeIterator = ((Iterable)inputSequence).getIterator();
        m_unsyncByteBuffer = new UnsyncByteBuffer();
        m_outputSequenceSerializer = createSerializer();
    }
    
    public IteratingSerializer(InputSequence inputSequence, NodeIterator nodeIterator, boolean isSingleBinding){
        m_inputSequence = inputSequence;
        m_isSingleBinding = isSingleBinding;
        m_nodeIterator = nodeIterator;
        m_unsyncByteBuffer = new UnsyncByteBuffer();
        m_outputSequenceSerializer = createSerializer();
    }
    
    /**
     * Serves one spilled byte. When none remain, nextNode() refills the spill buffer from the next
     * node and its first byte is returned; once the nodes run out, the result is -1.
     */
    public final int read() throws IOException {
        int result;
        if (m_unsyncByteBuffer.getLength() - m_readOffset > 0) {
            result = m_unsyncByteBuffer.byteAt(m_readOffset) & 0xFF;
            m_readOffset++;
        } else if (nextNode()) {
            result = m_unsyncByteBuffer.byteAt(0) & 0xFF;
            m_readOffset++;
        } else {
            result = -1;
        }
        return result;
    }

    public final int read(byte[] bytes, int offset, int length) throws IOException {
        int filledLength = m_unsyncByteBuffer.getLength() - m_readOffset;
        int totalWritten = 0;
        if (filledLength > 0) {
            int writeLength = Math.min(length, filledLength);
            System.arraycopy(m_unsyncByteBuffer.getArray(), m_readOffset, bytes, offset, writeLength);
            offset += writeLength;
            m_readOffset += writeLength;
            m_writeOffset = offset;
            totalWritten += writeLength;
        } else {
            m_writeOffset = offset;
        }
        // Each pass points LocalOutputStream at the rest of the caller's array, and the bytes
        // written are computedLength minus what remains of m_writeLength. Example: length 100 with
        // 30 spilled bytes copies 30. A 50-byte node then leaves 20 free (total 80). A 40-byte
        // node fills those 20 and spills 20, ending at 100.
        while (totalWritten < length) {
            int computedLength = length - totalWritten;
            m_writeBuffer = bytes;
            m_writeLength = computedLength;
            boolean available =  nextNode();
            totalWritten += computedLength - m_writeLength;
            if (!available)
                break;
        }
        // Returns -1 only when no byte was copied or written, so a partial fill is still reported
        // as a count.
        return totalWritten == 0 ? -1 : totalWritten;
    }
    
    private OutputSequenceSerializer createSerializer() {
        try {
            return new OutputSequenceSerializer(
                new LocalOutputStream(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * This is reached only once the spill buffer is drained, so clearing it loses no bytes. When
     * the input sequence has no further item either, setComplete() is called on the serializer.
     */
    private boolean nextNode() throws IOException {
        boolean result = true;
        m_unsyncByteBuffer.clear();
        m_readOffset = 0;
        try {
            if(!next()) {
                result = false;
                if (!m_isSingleBinding && m_inputSequence.next()) {
                    result = next();
                }
            }
            if (!result)
                m_outputSequenceSerializer.setComplete();
            return result;
        } catch (TLException e) {
            // The checked TLException is wrapped in TLIOException because the stream methods
            // declare only IOException.
            throw new TLIOException(e);
        }
    }

    /**
     * A node that wrote no bytes is followed by one more attempt, so
     * a read is less likely to see an empty node.
     */
    private boolean next() throws TLException {
        m_isDataWritten = false;
        boolean result = m_nodeIterator.nextNode(m_outputSequenceSerializer);
        // There is only one retry: if the second node is empty too, true is still returned with
        // nothing written.
        if(result && !m_isDataWritten) {
            result = m_nodeIterator.nextNode(m_outputSequenceSerializer);
        }
        return result;
    }

    private final class LocalOutputStream extends OutputStream {
        public final void write(int b) {
            if (m_writeLength > 0) {
                m_writeBuffer[m_writeOffset] = (byte) b;
                m_writeOffset++;
                m_writeLength--;
            } else {
                m_unsyncByteBuffer.append((byte) b);
            }
            m_isDataWritten = true;
        }

        public final void write(byte[] bytes, int offset, int length) {
            if (m_writeLength > 0) {
                int writeLength = Math.min(length, m_writeLength);
                System.arraycopy(bytes, offset, m_writeBuffer, m_writeOffset, writeLength);
                offset += writeLength;
                length -= writeLength;
                m_writeOffset += writeLength;
                m_writeLength -= writeLength;
            }
            if (length > 0)
                m_unsyncByteBuffer.append(bytes, offset, length);
            m_isDataWritten = true;
        }
    }
}
