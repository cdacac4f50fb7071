package com.drabenix.xquery.paging;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

/**
 * The page reader is a stream of data read back from pages, in the order and the
 * encoding {@link PageWriter} wrote it (big-endian integers, two bytes per character).
 */
public interface PageReader
{
    /**
     * Reads one byte, 0 to 255, or -1 at the end of the data.
     */
    int read()
            throws IOException;

    /**
     * Reads up to buffer.length bytes; returns the count read, or -1 at the end of the data.
     */
    int read(byte[] buffer)
            throws IOException;

    /**
     * Reads up to length bytes into buffer at offset; returns the count read, or -1 at the end.
     */
    int read(byte[] buffer, int offset, int length)
            throws IOException;

    /**
     * Two bytes, big-endian; for example, 0x01 0x02 reads as 258.
     */
    short readShort()
            throws IOException;

    /**
     * Four bytes, big-endian.
     */
    int readInt()
            throws IOException;

    /**
     * Eight bytes, big-endian.
     */
    long readLong()
            throws IOException;

    /**
     * Reads a string written by {@link PageWriter#write(CharSequence)}; the result is reused by
     * the next call.
     */
    CharArrayReference readString()
            throws IOException;

    /**
     * Returns whether more data can be read.
     */
    boolean isDataAvailable()
            throws IOException;

    /**
     * Skips the given number of bytes.
     */
    void skip(int skip)
            throws IOException;

    /**
     * Moves back to the start of the data.
     */
    void reset()
            throws IOException;

    /**
     * Releases the pages read.
     */
    void close()
            throws IOException;
}
