/*
 * Turns big-endian two's-complement longs, 8 bytes each, into decimal text separated by single
 * spaces.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class LongEncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        // Partial values are rejected before any output, while an empty array gives empty text.
        if(bytes.length % 8 != 0) {
            throw new IllegalArgumentException("Size of the byte array must be divisible by 8.");
        }
        UnsyncStringBuffer longs = new UnsyncStringBuffer();
        for(int i = 0; i < bytes.length; ) {
            // Masking with 0xff stops sign extension of negative bytes. After seven more 8-bit
            // shifts the first byte sits in the top 8 bits, so its high bit becomes the sign. For
            // example, 80 00 00 00 00 00 00 00 gives Long.MIN_VALUE, -9223372036854775808.
            long longValue = (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            longValue = (longValue << 8) + (bytes[i++] & 0xff);
            assert(longValue <= Long.MAX_VALUE) : "LongEncodingAlgorithm::encode(): Encoded value is not a long, value is too large.";
            assert(longValue >= Long.MIN_VALUE) : "LongEncodingAlgorithm::encode(): Encoded value is not a long, value is too small.";
            longs.append(Long.toString(longValue));
            // Spaces go only between values.
            if(i < bytes.length) {
                longs.append(' ');
            }
        }
        return longs;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 8;
    }
}
