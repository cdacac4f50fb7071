package com.drabenix.util.io;

/**
 * Reads numbers stored by {@link NativeWriter}: big-endian in byte arrays, the high char first in
 * char arrays.
 */
public final class NativeReader
{
    private NativeReader()
    {
    }

    public static int readInt(byte[] bytes, int offset)
    {
        // The & 0xFF stops sign extension: byte 0x80 would otherwise fill the higher bits with
        // ones.
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
            | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static long readLong(byte[] bytes, int offset)
    {
        // The low half is masked to unsigned so its sign doesn't fill the high 32 bits.
        return ((long) readInt(bytes, offset) << 32) | (readInt(bytes, offset + 4) & 0xFFFFFFFFL);
    }

    /**
     * @return two chars as one int, the first the high half.
     */
    public static int readInt(char[] chars, int offset)
    {
        // char is unsigned, so no mask is needed: 0x0001, 0x0002 gives 65538.
        return (chars[offset] << 16) | chars[offset + 1];
    }

    /**
     * @return the char as a signed 16-bit value.
     */
    public static int readShort(char[] chars, int offset)
    {
        return (short) chars[offset];
    }

    /**
     * @return the char as an unsigned 16-bit value.
     */
    public static int readUnsignedShort(char[] chars, int offset)
    {
        return chars[offset];
    }
}
