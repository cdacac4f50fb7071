/*
 * Turns base64 text into bytes in blocks. Non-blank chars gather in m_pending, and each whole
 * group of four is decoded into m_decoded, which getEncodedCharacters drains.
 */
package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Decodes base64 text, ignoring white space. Chars that don't fill a group of four are held back
 * until more come; text after the padding, a bad char or an incomplete last group throws
 * IllegalArgumentException.
 */
public class Base64Decoder implements Decoder
{
    private final ByteArrayOutputStream m_decoded = new ByteArrayOutputStream();
    private final StringBuilder m_pending = new StringBuilder();
    private boolean m_isPadded;

    public int decode(char[] chars, int offset, int length)
    {
        assert chars != null && offset >= 0 && length >= 0 : "Base64Decoder::decode(): bad arguments.";
        for (int i = offset; i < offset + length; i++)
        {
            char c = chars[i];
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                continue;
            if (m_isPadded)
                throw new IllegalArgumentException("Base64Decoder::decode(): text after the padding.");
            // Chars are held until four are pending, since base64 decodes only whole groups; a
            // group gives three bytes, or two or one when it ends in one or two '='.
            m_pending.append(c);
            if (m_pending.length() == 4)
            {
                m_decoded.writeBytes(Base64.getDecoder().decode(m_pending.toString()));
                // Only a group ending in '=' marks the end of the data, and any later non-blank
                // char is rejected above.
                m_isPadded = m_pending.charAt(3) == '=';
                m_pending.setLength(0);
            }
        }
        return length;
    }

    public void end()
    {
        int pending = m_pending.length();
        // The state is cleared before the throw, so the decoder can take new text even after a
        // failure.
        m_pending.setLength(0);
        m_isPadded = false;
        if (pending != 0)
            throw new IllegalArgumentException("Base64Decoder::end(): incomplete group of " + pending + " chars.");
    }

    public ByteArrayReference getEncodedCharacters()
    {
        ByteArrayReference result = new ByteArraySequence(m_decoded.toByteArray());
        m_decoded.reset();
        return result;
    }
}
