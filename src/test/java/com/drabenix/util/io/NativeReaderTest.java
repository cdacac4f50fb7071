/*
 * Round-trips numbers through NativeWriter and NativeReader, into a byte array at fixed offsets
 * and into chars through a StringWriter.
 */
package com.drabenix.util.io;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

class NativeReaderTest
{
    @Test
    void writtenNumbersReadBack()
    {
        // Twelve bytes hold a 4-byte int at offset 0 and an 8-byte long at offset 4, so the two
        // values sit side by side without overlap.
        byte[] bytes = new byte[12];
        NativeWriter.writeInt(-123456789, bytes, 0);
        NativeWriter.writeLong(Long.MIN_VALUE + 98765L, bytes, 4);
        assertEquals(-123456789, NativeReader.readInt(bytes, 0));
        assertEquals(Long.MIN_VALUE + 98765L, NativeReader.readLong(bytes, 4));
        StringWriter text = new StringWriter();
        NativeWriter.writeInt(0xFFFF0001, text);
        assertEquals(0xFFFF0001, NativeReader.readInt(text.toString().toCharArray(), 0));
        // The first char reads back as short -1 and unsigned 0xFFFF, so the high half of
        // 0xFFFF0001 is written first.
        assertEquals(-1, NativeReader.readShort(text.toString().toCharArray(), 0));
        assertEquals(0xFFFF, NativeReader.readUnsignedShort(text.toString().toCharArray(), 0));
    }
}
