package com.drabenix.xquery.paging;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

import java.io.IOException;

/**
 * Implementation of abstract page reader.
 */
public abstract class AbstractPageReader implements PageReader
{
    // Reusable string buffer.
    private final CharArraySequence m_charArraySequence;
    /**
     * Capacity of the shared char array; it only grows, so short strings reuse the larger array.
     */
    private int m_bufferSize;

    /**
     * Constructor.
     */
    protected AbstractPageReader()
    {
        super();

        // Starts with an empty array so the first readString always allocates.
        m_charArraySequence = new CharArraySequence(new char[0]);
    }

    //
    // PageReader implementation
    //

    /**
     * Reads specified number of bytes from the input stream. This method
     * blocks until the required number of bytes have been read.
     *
     * @param buffer a byte array to store the read bytes.
     *
     * @return the number of bytes read, or <code>-1</code> if the end-of-stream
     * has been reached.
     *
     * @exception IOException if an I/O error occurred.
     */
    public final int read(byte[] buffer)
            throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads a two-byte signed integer. This method blocks until the two bytes
     * have been read.
     *
     * @return the next two bytes, read as a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    public short readShort()
            throws IOException
    {
        assert isDataAvailable(): "AbstractPageReader::readShort(): no data available.";

        // Big-endian order matching AbstractPageWriter; the cast keeps the low 16 bits, so 0xFF
        // 0xFE reads as -2.
        return (short)((read()<<8)|(read()));
    }

    /**
     * Reads a four-byte signed integer. This method blocks until the four
     * bytes have been read.
     *
     * @return the next four bytes, read as a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    public int readInt()
            throws IOException
    {
        assert isDataAvailable(): "AbstractPageReader::readInt(): no data available.";

        // Each read() must yield 0 to 255; a -1 from end of stream would set every bit of the
        // result.
        return ((read()<<24)|(read()<<16)|(read()<<8)|(read()));
    }

    /**
     * Reads a eight-byte signed integer. This method blocks until the eight
     * bytes have been read.
     *
     * @return the next eight bytes, read as a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    public long readLong()
            throws IOException
    {
        assert isDataAvailable(): "AbstractPageReader::readLong(): no data available.";

        // Each byte is widened to long before shifting, because an int shifted by 32 or more bits
        // would wrap around.
        return (((long)read()<<56)
               |((long)read()<<48)
               |((long)read()<<40)
               |((long)read()<<32)
               |((long)read()<<24)
               |((long)read()<<16)
               |((long)read()<<8)
               |(long)read());
    }

    /**
     * Reads a serializable string.<em>ACHTUNG!</em> Implied double-byte
     * character encoding.
     *
     * @return the next string.
     *
     * @exception IOException if an I/O error occurred.
     */
    public CharArrayReference readString()
            throws IOException
    {
        assert isDataAvailable(): "AbstractPageReader::readString(): no data available.";

        // Read length.
        final int length=(read()<<8)|(read());
        // Two unsigned bytes give 0 to 65535, so this is negative only when the first read
        // returned -1 at end of stream.
        if (length<0)
        {
            return null;
        }

        // Check if new buffer required.
        if (m_bufferSize<length)
        {
            m_charArraySequence.retarget(new char[length]);
            m_bufferSize=length;
        }

        // Reposition array.
        m_charArraySequence.reposition(0, length);

        // Populate and return.
        readString(m_charArraySequence.getArray(), 0, length);
        // Returns the same shared sequence on every call, so each call overwrites the text from
        // the last one; callers must copy it before reading again.
        return m_charArraySequence;
    }

    /**
     * Reads next string from input stream into given array. <em>ACHTUNG!</em>
     * Implied double-byte character encoding. The buffer must be checked by
     * the caller to ensure it has adequate capacity.
     *
     * @param target target array.
     * @param offset array offset.
     * @param length number of characters to read.
     */
    protected abstract void readString(char[] target, int offset, int length)
            throws IOException;
}
