/*
 * Formats each 16-byte group as a lowercase hex UUID string in 8-4-4-4-12 form, with groups
 * separated by single spaces.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class UUIDEncodingAlgorithm implements EncodingAlgorithm {

    public static final char[] HEX_CHARACTERS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static final int NUMBER_OF_BYTES_TO_ENCODE = 16;

    public CharArrayReference encode(byte[] bytes) {
        // Partial groups are rejected before any output, while an empty array gives empty text.
        if(bytes.length % NUMBER_OF_BYTES_TO_ENCODE != 0) {
            throw new IllegalArgumentException("Size of the byte array must be divisible by " + NUMBER_OF_BYTES_TO_ENCODE + ".");
        }
        UnsyncStringBuffer uuids = new UnsyncStringBuffer();
        int startingIndex = 0;
        while(startingIndex < bytes.length) {
            for(int i = 0; i < NUMBER_OF_BYTES_TO_ENCODE; i++) {
                // Dashes go before bytes 4, 6, 8 and 10 of a group, giving runs of 4, 2, 2, 2 and
                // 6 bytes, which are 8, 4, 4, 4 and 12 hex digits.
                if(i == 4 || i == 6 || i == 8 || i == 10) {
                    uuids.append('-');
                }
                // Each byte gives two digits, high nibble first. Masking before the shift keeps
                // the index within 0 to 15 even for negative bytes, so 0xA5 gives 'a' then '5'.
                int highNibble = (bytes[startingIndex + i] & 0xf0) >> 4;
                int lowNibble = (bytes[startingIndex + i] & 0x0f);
                uuids.append(HEX_CHARACTERS[highNibble]);
                uuids.append(HEX_CHARACTERS[lowNibble]);
            }
            startingIndex += NUMBER_OF_BYTES_TO_ENCODE;
            // Spaces go only between groups.
            if(startingIndex < bytes.length) {
                uuids.append(' ');
            }
        }
        return uuids;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return NUMBER_OF_BYTES_TO_ENCODE;
    }
}
