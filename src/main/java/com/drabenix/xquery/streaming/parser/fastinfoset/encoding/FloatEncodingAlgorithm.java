/*
 * Turns big-endian IEEE 754 floats, 4 bytes each, into Float.toString text separated by single
 * spaces.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class FloatEncodingAlgorithm implements EncodingAlgorithm {

    public static final char[] VALID_CHARACTERS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.', 'E', ' ' };

    public CharArrayReference encode(byte[] bytes) {
        // Lengths that are not a multiple of 4 are rejected, while an empty array gives empty
        // text.
        if(bytes.length % 4 != 0) {
            throw new IllegalArgumentException("Size of the byte array must be divisible by 4.");
        }
        UnsyncStringBuffer floats = new UnsyncStringBuffer();
        for(int i = 0; i < bytes.length; ) {
            // The masked bytes are ORed in most significant first, so 3F 80 00 00 becomes
            // 0x3F800000.
            int floatAsInt = (bytes[i++]& 0xff);
            floatAsInt = (floatAsInt << 8) | (bytes[i++]& 0xff);
            floatAsInt = (floatAsInt << 8) | (bytes[i++]& 0xff);
            floatAsInt = (floatAsInt << 8) | (bytes[i++]& 0xff);
            // intBitsToFloat reads the raw pattern, so 0x3F800000 gives 1.0 and the sign bit and
            // special values map directly.
            float f = Float.intBitsToFloat(floatAsInt);
            floats.append(Float.toString(f));
            // Spaces go only between values.
            if(i < bytes.length) {
                floats.append(' ');
            }
        }
        return floats;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 4;
    }
}
