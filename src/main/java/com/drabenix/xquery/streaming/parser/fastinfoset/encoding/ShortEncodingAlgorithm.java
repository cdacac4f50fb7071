/*
 * Turns big-endian two's-complement shorts, 2 bytes each, into decimal text separated by single
 * spaces.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class ShortEncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        // Partial values are rejected before any output, while an empty array gives empty text.
        if(bytes.length % 2 != 0) {
            throw new IllegalArgumentException("Size of the byte array must be divisible by 2.");
        }
        UnsyncStringBuffer shorts = new UnsyncStringBuffer();
        for(int i = 0; i < bytes.length; ) {
            int val = bytes[i++] & 0xff;
            // The top bit of the first byte is the sign of the 16-bit value.
            int firstBit = val & 0x80;
            boolean signed = firstBit == 0x80;
            // val now holds the 16 bits as an unsigned int from 0 to 0xFFFF.
            val = (val << 8) + (bytes[i++] & 0xff);
            if(signed) {
                // This negates through the 16-bit two's complement. For FF FE, val is 0xFFFE, ~val
                // & 0xFFFF is 1, and adding 1 gives -2. For 80 00 it gives -32768.
                val = -((~val & 0x0000ffff) + 1);
            }
            assert(val <= Short.MAX_VALUE) : "ShortEncodingAlgorithm::encode(): Encoded value is not a short, value is too large.";
            assert(val >= Short.MIN_VALUE) : "ShortEncodingAlgorithm::encode(): Encoded value is not a short, value is too small.";
            shorts.append(Integer.toString(val));
            // Spaces go only between values.
            if(i < bytes.length) {
            	shorts.append(' ');
            }
        }
        return shorts;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 2;
    }
}
