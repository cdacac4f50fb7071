/*
 * Decodes hex text in blocks: each digit pair is written as one byte to a buffer that
 * getEncodedCharacters drains, and a lone last digit carries over to the next decode call.
 */
package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

import java.io.ByteArrayOutputStream;

/**
 * Decodes hexadecimal text, two digits a byte, ignoring white space. A digit waiting for its pair
 * is held back; a bad char or an odd number of digits throws IllegalArgumentException.
 */
public class HexDecoder implements Decoder
{
    private final ByteArrayOutputStream m_decoded = new ByteArrayOutputStream();
    /**
     * The first digit of the pair being read, or -1 when none is waiting.
     */
    private int m_high = -1;

    public int decode(char[] chars, int offset, int length)
    {
        assert chars != null && offset >= 0 && length >= 0 : "HexDecoder::decode(): bad arguments.";
        for (int i = offset; i < offset + length; i++)
        {
            char c = chars[i];
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                continue;
            int digit = Character.digit(c, 16);
            // Character.digit also accepts digits of other scripts and fullwidth letters, all
            // above 'f', so this test keeps only ASCII 0-9, a-f and A-F.
            if (digit < 0 || c > 'f')
                throw new IllegalArgumentException("HexDecoder::decode(): '" + c + "' is not a hexadecimal digit.");
            if (m_high < 0)
                m_high = digit;
            else
            {
                // For example, digits 4 then 1 give (4 << 4) | 1 = 65.
                m_decoded.write((m_high << 4) | digit);
                m_high = -1;
            }
        }
        return length;
    }

    public void end()
    {
        boolean odd = m_high >= 0;
        m_high = -1;
        if (odd)
            throw new IllegalArgumentException("HexDecoder::end(): odd number of digits.");
    }

    public ByteArrayReference getEncodedCharacters()
    {
        ByteArrayReference result = new ByteArraySequence(m_decoded.toByteArray());
        m_decoded.reset();
        return result;
    }
}
