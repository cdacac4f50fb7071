package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Turns bytes into text by reading them in a character set. The bytes of a character split
 * across blocks are held back until the rest comes; malformed bytes throw a
 * CharacterCodingException.
 */
public class CharSetEncoder implements Encoder
{
    private final CharsetDecoder m_decoder;
    private final StringBuilder m_encoded = new StringBuilder();
    private byte[] m_pending = new byte[0];

    /**
     * @param charsetName the name of the character set.
     * @throws java.nio.charset.UnsupportedCharsetException  if it is not supported.
     * @throws java.nio.charset.IllegalCharsetNameException if the name is not legal.
     */
    public CharSetEncoder(String charsetName)
    {
        // REPORT makes malformed or unmappable bytes come back as an error result, which decode
        // throws instead of replacing them.
        m_decoder = Charset.forName(charsetName).newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    public int encode(byte[] bytes, int offset, int length) throws IOException
    {
        assert bytes != null && offset >= 0 && length >= 0 : "CharSetEncoder::encode(): bad arguments.";
        // Bytes held back from the last call go first, so a character split across blocks is
        // joined again.
        ByteBuffer in = ByteBuffer.allocate(m_pending.length + length);
        in.put(m_pending).put(bytes, offset, length).flip();
        decode(in, false);
        // What the decoder left unread is the start of an incomplete character; it waits for the
        // next call.
        m_pending = new byte[in.remaining()];
        in.get(m_pending);
        return length;
    }

    public void end() throws IOException
    {
        try
        {
            // With endOfInput true, leftover bytes that can't form a character are reported as
            // malformed.
            decode(ByteBuffer.wrap(m_pending), true);
            CharBuffer out = CharBuffer.allocate(16);
            m_decoder.flush(out);
            m_encoded.append(out.flip());
        }
        finally
        {
            // Cleared even when decoding throws, so the encoder is ready for new data.
            m_pending = new byte[0];
            m_decoder.reset();
        }
    }

    public CharArrayReference getEncodedBytes()
    {
        CharArrayReference result = new CharString(m_encoded.toString());
        m_encoded.setLength(0);
        return result;
    }

    private void decode(ByteBuffer in, boolean endOfInput) throws IOException
    {
        // Room for every byte at the most chars per byte, plus 4 spare, so one call decodes all
        // that is complete: 10 bytes at 1.0 gives 14 chars.
        CharBuffer out = CharBuffer.allocate((int) (in.remaining() * (double) m_decoder.maxCharsPerByte()) + 4);
        CoderResult result = m_decoder.decode(in, out, endOfInput);
        if (result.isError())
            result.throwException();
        m_encoded.append(out.flip());
    }
}
