package com.drabenix.util.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Stores numbers for {@link NativeReader}: big-endian in byte arrays, the high char first in
 * text.
 */
public final class NativeWriter
{
    private NativeWriter()
    {
    }

    public static void writeInt(int value, byte[] bytes, int offset)
    {
        // >>> shifts in zeros; each (byte) cast keeps only the low eight bits.
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    public static void writeLong(long value, byte[] bytes, int offset)
    {
        writeInt((int) (value >>> 32), bytes, offset);
        writeInt((int) value, bytes, offset + 4);
    }

    /**
     * Writes an int as two chars, the high half first.
     *
     * @throws UncheckedIOException if the writer fails.
     */
    public static void writeInt(int value, Writer writer)
    {
        try
        {
            // Writer.write(int) writes the low 16 bits as one char: 65538 gives 0x0001 then
            // 0x0002.
            writer.write(value >>> 16);
            writer.write(value & 0xFFFF);
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, kept as the cause.
            throw new UncheckedIOException(e);
        }
    }
}
