package com.drabenix.xml.parser.io;

/**
 * The encoding a stream's first bytes indicate, and how many of those bytes are a byte order mark
 * (0 when the encoding is only guessed from the first characters).
 */
public final class ByteOrderMark
{
    private final String m_encoding;
    private final int m_length;

    public ByteOrderMark(String encoding, int length)
    {
        // The encoding must not be null; this is checked only when assertions are enabled. The
        // length is 0 when no mark was present.
        assert encoding != null : "ByteOrderMark::ByteOrderMark(): encoding is null.";
        m_encoding = encoding;
        m_length = length;
    }

    /**
     * Returns the name of the encoding.
     */
    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * Returns the number of bytes of the mark.
     */
    public int getLength()
    {
        return m_length;
    }
}
