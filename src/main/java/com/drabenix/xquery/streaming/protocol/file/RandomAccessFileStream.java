package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.io.RandomAccessInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access input stream for random access file.
 */
public class RandomAccessFileStream extends RandomAccessInputStream {

    /** Random access file. */
    private RandomAccessFile m_randomAccessFile;

    /** Mark position. */
    private long m_mark;

    /** Current offset. */
    private long m_offset;

    /**
     * Random access input stream for random access file.
     * @param file file to stream.
     */
    public RandomAccessFileStream(String file)
                           throws FileNotFoundException {
        m_randomAccessFile = new RandomAccessFile(file, "r");
    }

    /**
     * Random access input stream for random access file.
     * @param file file to stream.
     */
    public RandomAccessFileStream(File file)
                           throws FileNotFoundException {
        m_randomAccessFile = new RandomAccessFile(file, "r");
    }

    /**
     * Seek offset.
     * @param offset offset to seek to.
     */
    @Override
    public void seek(long offset) throws IOException {
        try {
            m_randomAccessFile.seek(offset);
        } finally {
            // In finally, so the offset is recorded even when seek throws and may no longer match
            // the file pointer.
            m_offset = offset;
        }
    }

    /**
     * Get position.
     * @returns position.
     */
    @Override
    public long getPosition() {
        return m_offset;
    }

    /**
     * Read the next byte.
     */
    @Override
    public int read() throws IOException {
        int oneChar = m_randomAccessFile.read();
        if (oneChar >= 0) {
            ++m_offset;
        }
        return oneChar;
    }

    /**
     * Read the amount requested in the array setup to receive the values.
     * @param byteArray Array to place resulting bytes into.
     * @return number of bytes read into byteArray, -1 if at the end of the stream.
     */
    @Override
    public int read(byte[] byteArray) throws IOException {
        int bytesRead = m_randomAccessFile.read(byteArray);
        if (bytesRead >= 0) {
            m_offset += bytesRead;
        }
        return bytesRead;
    }
    
    /**
     * Read the amount requested.
     * @param byteArray Array to place resulting bytes into.
     * @param offset starting offset in the array to place the first byte read.
     * @param length number of bytes to read.
     * @return number of bytes read into byteArray, -1 if at the end of the stream.
     */
    @Override
    public int read(byte byteArray[], int offset, int length) throws IOException {
        int bytesRead = m_randomAccessFile.read(byteArray, offset, length);
        if (bytesRead >= 0) {
            m_offset += bytesRead;
        }
        return bytesRead;
    }
        
    /**
     * Skip bytes.
     */
    @Override
    public long skip(long length) throws IOException {
        // The cast truncates to int, so a skip larger than Integer.MAX_VALUE gives a wrong count.
        // skipBytes stops at the end of the file and returns the bytes actually skipped.
        int delta = m_randomAccessFile.skipBytes((int) length);
        if (delta >= 0) {
            m_offset += delta;
        }
        return delta;
    }
    
    /**
     * Close stream.
     */
    @Override
    public void close() throws IOException {
        m_randomAccessFile.close();
    }
    
    /**
     * Mark current position.
     * @param readAheadLimit ignored.
     */
    @Override
    public void mark(int readAheadLimit) {
        // The limit is irrelevant: reset seeks back, so any amount can be read after mark.
        m_mark = m_offset;
    }
    
    /**
     * Mark is supported.
     * @return <b>true</b> always in this case.
     */
    @Override
    public boolean markSupported() {
        return true;
    }
        
    /**
     * Reset stream to the marked position.
     */
    @Override
    public void reset() throws IOException {
        // With no mark set, m_mark is 0 and reset returns to the file start.
        m_randomAccessFile.seek(m_mark);
        m_offset = m_mark;
    }
}
