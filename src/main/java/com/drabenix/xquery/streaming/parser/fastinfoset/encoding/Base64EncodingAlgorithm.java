package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.Base64;

/**
 * Turns bytes into their base64 text (as xs:base64Binary).
 */
public class Base64EncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        // Basic base64 with '=' padding and no line breaks. For example, 3 bytes give 4
        // characters, and 1 byte gives 4 characters ending in "==".
        return new UnsyncStringBuffer(Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * Any number of bytes can be encoded; the text is padded to whole groups of four characters.
     */
    public int getNumberOfBytesRequiredToEncode() {
        return 1;
    }
}
