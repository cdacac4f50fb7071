package com.drabenix.xquery.paging;

import java.io.IOException;

/**
 * The page writer is a stream of data.
 */
public interface PageWriter
{
    /**
     * Write a single byte to the underlying stream.
     *
     * @param value a byte value.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(byte value)
            throws IOException;

    /**
     * Writes an array of bytes to the underlying output stream. This method
     * will block until the bytes are actually written.
     *
     * @param buffer a byte array.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(byte[] buffer)
            throws IOException;
    
    /**
     * Writes an array of bytes to the underlying output stream. This method
     * will block until the bytes are actually written.
     *
     * @param buffer a byte array.
     * @param offset the array offset to start reading.
     * @param length the length to copy.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(byte[] buffer, int offset, int length)
            throws IOException;

    /**
     * Writes a two-byte integer to the underlying output stream. This method
     * will block until the two bytes are actually written.
     *
     * @param value a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(short value)
            throws IOException;

    /**
     * Writes a four-byte integer to the underlying output stream. This method
     * will block until the four bytes are actually written.
     *
     * @param value a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(int value)
            throws IOException;

    /**
     * Writes an eight-byte integer to the underlying output stream. This
     * method will block until the eight bytes are actually written.
     *
     * @param value a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(long value)
            throws IOException;

    /**
     * Writes a string to the underlying output stream. <em>ACHTUNG!</em>
     * Implied double-byte character encoding.
     *
     * @param value a string.
     *
     * @exception IOException if an I/O error occurred.
     */
    void write(CharSequence value)
            throws IOException;

    /**
     * The primary purpose for this method is to flush the output and
     * reset the stream.
     */
    void close() 
            throws IOException ;
}

//
// end of file
//
