package com.drabenix.xquery.paging;

import java.io.IOException;

/**
 * Implementation of abstract page writer.
 */
public abstract class AbstractPageWriter implements PageWriter
{
    //
    // PageWriter implementation
    //

    /**
     * Writes a single byte to the underlying stream.
     *
     * @param value a byte value.
     *
     * @exception IOException if an I/O error occurred.
     */
    public abstract void write(byte value)
            throws IOException;

    /**
     * Writes an array of bytes to the underlying output stream. This method
     * will block until the bytes are actually written.
     *
     * @param buffer a byte array.
     *
     * @exception IOException if an I/O error occurred.
     */
    public final void write(byte[] buffer)
            throws IOException
    {
        // Relies on the subclass's three-argument write.
        write(buffer, 0, buffer.length);
    } // write

    /**
     * Writes a two-byte integer to the underlying output stream. This method
     * will block until the two bytes are actually written.
     *
     * @param value a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    public void write(short value)
            throws IOException
    {
        // Big-endian, high byte first, as AbstractPageReader expects.
        write((byte)((value>>>8)&0xff));
        write((byte)(value&0xff));
    } // write

    /**
     * Writes a four-byte integer to the underlying output stream. This method
     * will block until the four bytes are actually written.
     *
     * @param value a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    public void write(int value)
            throws IOException
    {
        write((byte)((value>>>24)&0xff));
        write((byte)((value>>>16)&0xff));
        write((byte)((value>>>8)&0xff));
        write((byte)(value&0xff));
    } // write

    /**
     * Writes an eight-byte integer to the underlying output stream. This
     * method will block until the eight bytes are actually written.
     *
     * @param value a signed integer.
     *
     * @exception IOException if an I/O error occurred.
     */
    public void write(long value)
            throws IOException
    {
        // The byte cast drops the upper bits, so this line needs no mask.
        write((byte)(value>>>56));
        write((byte)((value>>>48)&0xffL));
        write((byte)((value>>>40)&0xffL));
        write((byte)((value>>>32)&0xffL));
        write((byte)((value>>>24)&0xffL));
        write((byte)((value>>>16)&0xffL));
        write((byte)((value>>>8)&0xffL));
        write((byte)(value&0xffL));
    } // write

    /**
     * Writes a string to the underlying output stream. <em>ACHTUNG!</em>
     * Implied double-byte character encoding.
     *
     * @param value a string.
     *
     * @exception IOException if an I/O error occurred.
     */
    public void write(CharSequence value)
            throws IOException
    {
        // The length is written as two bytes, so strings longer than 65535 chars wrap; the reader
        // treats the prefix as unsigned.
        assert value!=null: "AbstractPageWriter::write(): value is null.";

        // Get length.
        final int length=value.length();

        // Write length.
        write((short)length);

        // Write body.
        char element;
        for (int k=0; k<length; k++)
        {
            // Get element.
            element=value.charAt(k);

            // Write element.
            write((byte)(element>>>8));
            // Each char is stored as two bytes, high first, with no charset conversion; "A"
            // (0x0041) becomes 0x00 0x41.
            write((byte)(element&0xff));
        }
    }
}

//
// end of file
//
