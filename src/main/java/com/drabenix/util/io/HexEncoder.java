/*
 * Writes each byte as two hex digits to a buffer that getEncodedBytes returns and clears, so
 * nothing carries over between calls.
 */
package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Encodes bytes as upper-case hexadecimal text, two digits a byte.
 */
public class HexEncoder implements Encoder
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private final StringBuilder m_encoded = new StringBuilder();

    public int encode(byte[] bytes, int offset, int length)
    {
        assert bytes != null && offset >= 0 && length >= 0 : "HexEncoder::encode(): bad arguments.";
        for (int i = offset; i < offset + length; i++)
            m_encoded.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
        return length;
    }

    /**
     * Nothing is held back.
     */
    public void end()
    {
    }

    public CharArrayReference getEncodedBytes()
    {
        CharArrayReference result = new CharString(m_encoded.toString());
        m_encoded.setLength(0);
        return result;
    }
}
