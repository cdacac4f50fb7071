/*
 * Encodes bytes as base64 in blocks. encode turns as many whole three-byte groups as it can into
 * text and keeps the zero to two leftover bytes in m_pending, so no padding appears mid-stream and
 * the joined text matches one encoding of all the bytes.
 */
package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.Base64;

/**
 * Encodes bytes as base64 text (no line breaks). Bytes that don't fill a group of three are held
 * back until more come or {@link #end()} pads them.
 */
public class Base64Encoder implements Encoder
{
    private final StringBuilder m_encoded = new StringBuilder();
    private final byte[] m_pending = new byte[3];
    private int m_pendingCount;

    public int encode(byte[] bytes, int offset, int length)
    {
        assert bytes != null && offset >= 0 && length >= 0 : "Base64Encoder::encode(): bad arguments.";
        // For example, with 1 byte pending and 7 new bytes, total is 8 and whole is 6, so the
        // pending byte and 5 new ones are encoded and the last 2 become the new pending bytes.
        int total = m_pendingCount + length;
        int whole = total - total % 3;
        if (whole > 0)
        {
            byte[] group = new byte[whole];
            System.arraycopy(m_pending, 0, group, 0, m_pendingCount);
            System.arraycopy(bytes, offset, group, m_pendingCount, whole - m_pendingCount);
            m_encoded.append(Base64.getEncoder().encodeToString(group));
            int used = whole - m_pendingCount;
            m_pendingCount = length - used;
            System.arraycopy(bytes, offset + used, m_pending, 0, m_pendingCount);
        }
        else
        {
            // With fewer than three bytes in all, everything waits for more.
            System.arraycopy(bytes, offset, m_pending, m_pendingCount, length);
            m_pendingCount = total;
        }
        return length;
    }

    public void end()
    {
        if (m_pendingCount > 0)
        {
            byte[] rest = new byte[m_pendingCount];
            System.arraycopy(m_pending, 0, rest, 0, m_pendingCount);
            // The standard encoder pads the last one or two bytes with '='.
            m_encoded.append(Base64.getEncoder().encodeToString(rest));
            m_pendingCount = 0;
        }
    }

    public CharArrayReference getEncodedBytes()
    {
        CharArrayReference result = new CharString(m_encoded.toString());
        m_encoded.setLength(0);
        return result;
    }
}
