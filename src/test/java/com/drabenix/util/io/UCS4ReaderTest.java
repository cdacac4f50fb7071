/*
 * Checks the four UCS-4 readers against the same three code points. encode lays out each code
 * point in one byte order, and read drains a reader built over those bytes back into a string. A
 * six-byte input checks that a cut-off character fails.
 */
package com.drabenix.util.io;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class UCS4ReaderTest
{
    /**
     * Three code points, the last one outside the BMP, so the encoding is 12 bytes and the
     * expected string holds four chars.
     */
    private static final String TEXT = "x\u00e9\uD83D\uDE00";

    /** The text in UCS-4, each character's big-endian bytes placed in the given order (1-based). */
    private static byte[] encode(int[] order)
    {
        int[] codePoints = TEXT.codePoints().toArray();
        byte[] bytes = new byte[codePoints.length * 4];
        for (int i = 0; i < codePoints.length; i++)
            for (int j = 0; j < 4; j++)
                bytes[i * 4 + j] = (byte) (codePoints[i] >>> (8 * (4 - order[j])));
        return bytes;
    }

    private static String read(Function<ByteArrayInputStream, Reader> reader, int[] order) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try (Reader r = reader.apply(new ByteArrayInputStream(encode(order))))
        {
            // read() yields UTF-16 units, so the supplementary code point comes back as two chars
            // and the result can equal TEXT.
            for (int c; (c = r.read()) >= 0;)
                text.append((char) c);
        }
        return text.toString();
    }

    @Test
    void eachReaderDecodesItsByteOrder() throws IOException
    {
        assertEquals(TEXT, read(UCS4BEReader::new, new int[] { 1, 2, 3, 4 }));
        assertEquals(TEXT, read(UCS4LEReader::new, new int[] { 4, 3, 2, 1 }));
        assertEquals(TEXT, read(UCS4Unusual2143Reader::new, new int[] { 2, 1, 4, 3 }));
        assertEquals(TEXT, read(UCS4Unusual3412Reader::new, new int[] { 3, 4, 1, 2 }));
    }

    @Test
    void truncatedCharacterIsAnError()
    {
        // One whole character and then two stray bytes, which leaves the second character
        // incomplete.
        Reader reader = new UCS4BEReader(new ByteArrayInputStream(new byte[] { 0, 0, 0, 'x', 0, 0 }));
        // The loop drains the reader, so the IOException has to come from the truncated tail.
        assertThrows(IOException.class, () -> { while (reader.read() >= 0); });
    }
}
