/*
 * Round-trips a fixed UTF-8 byte array through the streaming Base64 and hex encoders and decoders.
 * Input is fed in blocks of one to five bytes or characters, so partial groups fall on every
 * possible boundary. Each encode or decode call is followed by collecting its output, and end
 * flushes whatever remains. Encoded text is compared with the JDK's Base64 encoder, malformed
 * input must raise IllegalArgumentException, and the charset encoder must join multi-byte
 * characters split across calls.
 */
package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class EncoderTest
{
    /**
     * The last two characters take two and three bytes in UTF-8, so small blocks split them.
     */
    private static final byte[] DATA = "any carnal pleasure.\u00e9\u20ac".getBytes(StandardCharsets.UTF_8);

    /** Encodes in blocks of the given size, then decodes the text in blocks of the same size. */
    private static byte[] roundTrip(Encoder encoder, Decoder decoder, int block, StringBuilder text) throws IOException
    {
        for (int i = 0; i < DATA.length; i += block)
        {
            int n = Math.min(block, DATA.length - i);
            // encode returns the number of bytes it consumed, and the whole block is expected each
            // time.
            assertEquals(n, encoder.encode(DATA, i, n));
            text.append(encoder.getEncodedBytes());
        }
        // end flushes any partial group held back from the last block, and its output is appended
        // like the rest.
        encoder.end();
        text.append(encoder.getEncodedBytes());
        char[] chars = text.toString().toCharArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Decoding uses the same block size over characters, so groups of four Base64 characters
        // or two hex digits are split too.
        for (int i = 0; i < chars.length; i += block)
        {
            decoder.decode(chars, i, Math.min(block, chars.length - i));
            ByteArrayReference bytes = decoder.getEncodedCharacters();
            out.write(bytes.getArray(), bytes.getOffset(), bytes.getLength());
        }
        decoder.end();
        ByteArrayReference bytes = decoder.getEncodedCharacters();
        out.write(bytes.getArray(), bytes.getOffset(), bytes.getLength());
        return out.toByteArray();
    }

    @Test
    void base64AndHexRoundTripAcrossBlocks() throws IOException
    {
        for (int block = 1; block <= 5; block++)
        {
            StringBuilder text = new StringBuilder();
            assertArrayEquals(DATA, roundTrip(new Base64Encoder(), new Base64Decoder(), block, text));
            // Block-wise output must match one-shot encoding exactly, padding included.
            assertEquals(Base64.getEncoder().encodeToString(DATA), text.toString());
            text.setLength(0);
            assertArrayEquals(DATA, roundTrip(new HexEncoder(), new HexDecoder(), block, text));
            // Hex yields two characters per byte.
            assertEquals(DATA.length * 2, text.length());
        }
    }

    @Test
    void decodersRejectMalformedText()
    {
        Base64Decoder base64 = new Base64Decoder();
        // Three Base64 characters are not a whole group: decode accepts them, and end rejects the
        // leftover.
        base64.decode("QUJ".toCharArray(), 0, 3);
        assertThrows(IllegalArgumentException.class, base64::end);
        // Padding in the middle of the text already fails during decode.
        assertThrows(IllegalArgumentException.class, () -> new Base64Decoder().decode("QQ==QUJD".toCharArray(), 0, 8));
        // G is not a hex digit.
        assertThrows(IllegalArgumentException.class, () -> new HexDecoder().decode("0G".toCharArray(), 0, 2));
        HexDecoder hex = new HexDecoder();
        // An odd number of digits leaves half a byte, which end rejects.
        hex.decode("ABC".toCharArray(), 0, 3);
        assertThrows(IllegalArgumentException.class, hex::end);
    }

    @Test
    void charSetEncoderJoinsCharactersSplitAcrossBlocks() throws IOException
    {
        CharSetEncoder encoder = new CharSetEncoder("UTF-8");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < DATA.length; i++)
        {
            // One byte per call splits the two- and three-byte sequences, which the encoder must
            // hold until complete.
            encoder.encode(DATA, i, 1);
            text.append(encoder.getEncodedBytes());
        }
        encoder.end();
        text.append(encoder.getEncodedBytes());
        assertEquals(new String(DATA, StandardCharsets.UTF_8), text.toString());
        CharSetEncoder bad = new CharSetEncoder("UTF-8");
        // Dropping the final byte leaves the last character incomplete, and end throws IOException
        // for it.
        bad.encode(Arrays.copyOf(DATA, DATA.length - 1), 0, DATA.length - 1);
        assertThrows(IOException.class, bad::end);
    }
}
