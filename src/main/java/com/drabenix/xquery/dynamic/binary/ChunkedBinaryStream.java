/*
 * In-memory InputStream that buffers bytes written to it as binary output and hands them back
 * through the read methods. Bytes live in a growing array of 8 KB chunks. ConsumerSequence appends
 * at the write position, the read methods consume from the read position, and m_total counts bytes
 * not yet read. bind rewinds the write position and streams a whole InputSequence into the
 * consumer. reset rewinds both positions and recomputes m_total from them, which leaves it at
 * zero. Chunks are kept across resets and reused for later writes.
 */
package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.InputSequence;

import java.io.InputStream;

//--------------------------------------
// class ChunkedBinaryStream
//--------------------------------------
public class ChunkedBinaryStream extends InputStream
{
    /**
     * The sink given to InputSequence.storeAll; it writes into this stream's chunk arrays.
     */
    private final OutputSequence m_consumer = new ConsumerSequence();
    /**
     * Starts with eight slots and only the first chunk allocated; the other chunks are allocated
     * when the writer first reaches them.
     */
    private       byte[][]       m_chunks   = new byte[8][];
    /**
     * Write position as a chunk number and an offset inside that chunk; the offset can equal
     * CHUNK_SIZE when the chunk is exactly full.
     */
    private       int            m_writeChunkIndex;
    private       int            m_writeIndex;
    /**
     * Read position; an offset equal to CHUNK_SIZE is moved on to the next chunk at the start of
     * the next read.
     */
    private       int            m_readChunkIndex;
    private       int            m_readIndex;
    /**
     * Bytes written but not yet read; available returns it and the read methods reduce it.
     */
    private       int            m_total;

    private static final int     CHUNK_SIZE = 8*1024;

    //--------------------------------------
    // class ChunkedBinaryStream
    //--------------------------------------
    public ChunkedBinaryStream()
    {
        m_chunks[0] = new byte[CHUNK_SIZE];
    }//ChunkedBinaryStream

    //--------------------------------------
    // available
    //--------------------------------------
    public final int available()
    {
        return m_total;
    }//available

    //--------------------------------------
    // read
    //--------------------------------------
    public final int read()
    {
        // The move to the next chunk is done lazily here, because the previous read may have
        // stopped exactly at the end of a chunk.
        if (m_readIndex == CHUNK_SIZE)
        {
            m_readIndex = 0;
            m_readChunkIndex++;
        }

        int value = -1;

        if (m_total > 0)
        {
            // Masking gives an unsigned value from 0 to 255, so a data byte never equals the -1
            // end marker.
            value = m_chunks[m_readChunkIndex][m_readIndex] & 0xFF;
            m_readIndex++;
            m_total--;
        }
        return value;
    }//read

    //--------------------------------------
    // read
    //--------------------------------------
    public final int read(byte[] buf, int offset, int length)
    {
        if (m_readIndex == CHUNK_SIZE)
        {
            m_readIndex = 0;
            m_readChunkIndex++;
        }

        // The byte count is taken off m_total before copying; a count of zero, from an empty
        // stream or a zero length, returns -1.
        int  total = Math.min(length, m_total);

        m_total -= total;

        // When the reader is on an earlier chunk than the writer, the request may cross chunk
        // boundaries.
        if (m_readChunkIndex < m_writeChunkIndex)
        {
            int  readSize = CHUNK_SIZE - m_readIndex;

            if (readSize < total)
            {
                System.arraycopy(m_chunks[m_readChunkIndex],
                                 m_readIndex,
                                 buf,
                                 offset,
                                 readSize);
                
                // Worked example with a read offset of 8000 and 20000 bytes requested: 192 bytes
                // come from the current chunk, then 8192, 8192 and 3424 from the next three
                // chunks, and the read offset ends at 3424.
                while (readSize < total)
                {
                    m_readChunkIndex++;
                    // m_readIndex temporarily holds the bytes still owed; on the last pass that
                    // equals the copy size, so it ends as the offset reached in the final chunk.
                    m_readIndex  = total - readSize;
                    int  copySize = Math.min(m_readIndex, CHUNK_SIZE);
                    System.arraycopy(m_chunks[m_readChunkIndex],
                                     0,
                                     buf,
                                     offset + readSize,
                                     copySize);
                    readSize += copySize;
                }
            }
            else
            {
                System.arraycopy(m_chunks[m_readChunkIndex],
                                 m_readIndex,
                                 buf,
                                 offset,
                                 total);
                m_readIndex += total;
            }
        }
        else
        {
            // Reader and writer share a chunk here, so m_total already bounds the copy to bytes
            // that were written.
            if (total > 0)
            {
                System.arraycopy(m_chunks[m_readChunkIndex],
                                 m_readIndex,
                                 buf,
                                 offset,
                                 total);

                m_readIndex += total;
            }
        }
        return total == 0 ? -1 : total;
    }//read

    //--------------------------------------
    // bind
    //--------------------------------------
    public final void bind(InputSequence sequence) throws TLException
    {
        // Only the write position is rewound here, and m_total grows as the consumer stores bytes;
        // callers that also need the read state cleared call reset first.
        writeReset();
        sequence.storeAll(m_consumer, 0);
    }//bind

    //--------------------------------------
    // reset
    //--------------------------------------
    public final void reset()
    {
        writeReset();
        readReset();
    }//reset

    //--------------------------------------
    // writeReset
    //--------------------------------------
    public final void writeReset()
    {
        m_writeChunkIndex = 0;
        m_writeIndex      = 0;
    }//writeReset

    //--------------------------------------
    // readReset
    //--------------------------------------
    public final void readReset()
    {
        m_readChunkIndex = 0;
        m_readIndex      = 0;
        resetTotal();
    }//readReset

    //--------------------------------------
    // resetTotal
    //--------------------------------------
    private void resetTotal()
    {
        // Example: with the writer at chunk 2, offset 100 and the reader at chunk 0, offset 0, the
        // count is 8192 + 100 + 8192 = 16484.
        if (m_writeChunkIndex == m_readChunkIndex)
        {
            m_total = m_writeIndex - m_readIndex;
        }
        else
        {
            m_total = CHUNK_SIZE - m_readIndex 
                + m_writeIndex 
                + ((m_writeChunkIndex - m_readChunkIndex - 1) * CHUNK_SIZE);
        }
    }//resetTotal

    //--------------------------------------
    // class ConsumerSequence
    //--------------------------------------
    private final class ConsumerSequence extends AbstractOutputSequence
    {
        //--------------------------------------
        // storeBinary
        //--------------------------------------
        public final void storeBinary(int           nodeId,
                                      CharArrayReference contentType,
                                      byte[]        buffer,
                                      int           offset,
                                      int           length,
                                      int           depth,
                                      boolean       isFinished)
        {
            // Room left in the current chunk; it is zero after a write filled the chunk exactly,
            // which sends control to the loop that moves to a new chunk.
            int  writeSize = CHUNK_SIZE - m_writeIndex;

            if (length <= writeSize)
            {
                System.arraycopy(buffer,
                                 offset,
                                 m_chunks[m_writeChunkIndex],
                                 m_writeIndex,
                                 length);
                m_writeIndex += length;
            }
            else
            {
                System.arraycopy(buffer,
                                 offset,
                                 m_chunks[m_writeChunkIndex],
                                 m_writeIndex,
                                 writeSize);

                int capacity = length - writeSize;
                while (capacity > 0)
                {
                    m_writeChunkIndex++;
                    // When the slot array is full, it grows by eight slots, and the new chunk is
                    // allocated at once.
                    if (m_writeChunkIndex == m_chunks.length)
                    {
                        byte[][]  more = new byte[m_writeChunkIndex + 8][];
                        System.arraycopy(m_chunks, 0, more, 0, m_chunks.length);
                        m_chunks = more;
                        m_chunks[m_writeChunkIndex] = new byte[CHUNK_SIZE];
                    }
                    else if (m_chunks[m_writeChunkIndex] == null)
                    {
                        // Slots left empty by the constructor or by growth get a chunk on first
                        // use; chunks kept from an earlier write are reused as they are.
                        m_chunks[m_writeChunkIndex] = new byte[CHUNK_SIZE];
                    }
                    int  copySize = Math.min(capacity, CHUNK_SIZE);
                    // The source offset skips the bytes already copied. With a write offset of
                    // 8000 and a length of 10000, 192 bytes fill the current chunk, then 8192 and
                    // 1616 go to the next two chunks, leaving the write offset at 1616.
                    System.arraycopy(buffer,
                                     offset + length - capacity,
                                     m_chunks[m_writeChunkIndex],
                                     0,
                                     copySize);
                    m_writeIndex = copySize;
                    capacity -= copySize;
                }
            }
            // Every byte stored adds to the unread count, whichever branch copied it.
            m_total += length;
        }//storeBinary
    }//class ConsumerSequence
}//class ChunkedBinaryStream
