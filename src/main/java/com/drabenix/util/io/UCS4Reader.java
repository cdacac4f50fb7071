package com.drabenix.util.io;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads UCS-4 text: four bytes a character, in the byte order a subclass names. Characters
 * beyond the BMP come out as surrogate pairs.
 */
abstract class UCS4Reader extends Reader
{
    private final InputStream m_stream;

    /** For each byte read, its shift in the code point: 24, 16, 8 or 0. */
    private final int[] m_shifts;

    private final byte[] m_bytes = new byte[4];

    /** The low surrogate still to be returned, or -1. */
    private int m_lowSurrogate = -1;

    UCS4Reader(InputStream stream, int[] shifts)
    {
        assert stream != null : "UCS4Reader(): stream is null.";
        m_stream = stream;
        m_shifts = shifts;
    }

    public int read(char[] chars, int offset, int length) throws IOException
    {
        int count = 0;
        while (count < length)
        {
            // A low surrogate left from the last call comes first, so a pair is never split or
            // reordered.
            if (m_lowSurrogate >= 0)
            {
                chars[offset + count++] = (char) m_lowSurrogate;
                m_lowSurrogate = -1;
                continue;
            }
            // Blocks only for the first char; later ones are read only while bytes are ready.
            if (count > 0 && m_stream.available() < 4)
                break;
            int codePoint = readCodePoint();
            if (codePoint < 0)
                return count == 0 ? -1 : count;
            // Beyond 0xFFFF: 0x1F600 becomes D83D then DE00; the low half waits for the next call
            // if the block is full.
            if (Character.isSupplementaryCodePoint(codePoint))
            {
                chars[offset + count++] = Character.highSurrogate(codePoint);
                m_lowSurrogate = Character.lowSurrogate(codePoint);
            }
            else
            {
                chars[offset + count++] = (char) codePoint;
            }
        }
        return count;
    }

    public void close() throws IOException
    {
        m_stream.close();
    }

    private int readCodePoint() throws IOException
    {
        int read = m_stream.readNBytes(m_bytes, 0, 4);
        // Zero bytes at a character boundary is a clean end of the stream.
        if (read == 0)
            return -1;
        if (read < 4)
            throw new EOFException("UCS4Reader::read(): the stream ends inside a character.");
        int codePoint = 0;
        for (int i = 0; i < 4; i++)
            codePoint |= (m_bytes[i] & 0xFF) << m_shifts[i];
        // A top byte of 0x80 or more makes the int negative, which codePoint < 0 catches.
        if (codePoint < 0 || codePoint > Character.MAX_CODE_POINT)
            throw new CharConversionException("UCS4Reader::read(): 0x" + Integer.toHexString(codePoint) + " is not a character.");
        return codePoint;
    }
}
