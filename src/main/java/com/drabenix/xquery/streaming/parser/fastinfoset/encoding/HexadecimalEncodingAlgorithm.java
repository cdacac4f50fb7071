/*
 * Turns each byte into two upper-case hexadecimal digits, high nibble first.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Turns bytes into their hexadecimal text, two upper-case digits per byte (as xs:hexBinary).
 */
public class HexadecimalEncodingAlgorithm implements EncodingAlgorithm {

    private static final char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();

    public CharArrayReference encode(byte[] bytes) {
        UnsyncStringBuffer hex = new UnsyncStringBuffer(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops sign extension: for byte 0xAB (-85), b >> 4 is -6, and & 0x0f gives
            // 10, so 'A' is written, then 'B'.
            hex.append(HEX_CHARACTERS[(b >> 4) & 0x0f]);
            hex.append(HEX_CHARACTERS[b & 0x0f]);
        }
        return hex;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 1;
    }
}
