/*
 * Turns big-endian IEEE 754 doubles, 8 bytes each, into their Double.toString forms separated by
 * single spaces.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class DoubleEncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        // Partial values are rejected before any output, while an empty array passes and gives
        // empty text.
        if(bytes.length % 8 != 0) {
            throw new IllegalArgumentException("Size of the byte array must be divisible by 8.");
        }
        UnsyncStringBuffer doubles = new UnsyncStringBuffer();
        for(int i = 0; i < bytes.length; ) {
            // Masking with 0xff stops a negative byte's sign extension from spilling into higher
            // bits. Each step shifts the total left by 8, so the first byte is the most
            // significant.
            long doubleAsLong = (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            doubleAsLong = (doubleAsLong << 8) + (bytes[i++] & 0xff);
            // The long is the raw bit pattern, so 3F F0 00 00 00 00 00 00 gives 1.0, and NaN,
            // infinities and negative zero come through as such.
            double d = Double.longBitsToDouble(doubleAsLong);
            doubles.append(Double.toString(d));
            // Spaces go only between values.
            if(i < bytes.length) {
                doubles.append(' ');
            }
        }
        return doubles;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 8;
    }
}
