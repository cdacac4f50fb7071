/*
 * Turns big-endian two's-complement ints, 4 bytes each, into decimal text separated by single
 * spaces.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class IntEncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        // Partial values are rejected before any output, while an empty array gives empty text.
        if(bytes.length % 4 != 0) {
            throw new IllegalArgumentException("Size of the byte array must be divisible by 4.");
        }
        UnsyncStringBuffer ints = new UnsyncStringBuffer();
        for(int i = 0; i < bytes.length; ) {
            // Four 8-bit shifts fill all 32 bits, and the last shift carries the first byte's top
            // bit into the int's sign bit. FF FF FF FE becomes 0xFFFFFF00 plus 0xFE, which is -2.
            int integer = (bytes[i++] & 0xff);
            integer = (integer << 8) + (bytes[i++] & 0xff);
            integer = (integer << 8) + (bytes[i++] & 0xff);
            integer = (integer << 8) + (bytes[i++] & 0xff);
            assert(integer <= Integer.MAX_VALUE) : "IntEncodingAlgorithm::encode(): Encoded value is not a int, value is too large.";
            assert(integer >= Integer.MIN_VALUE) : "IntEncodingAlgorithm:;encode(): Encoded value is not a int, value is too small.";
            ints.append(Integer.toString(integer));
            // Spaces go only between values.
            if(i < bytes.length) {
                ints.append(' ');
            }
        }
        return ints;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 4;
    }
}
