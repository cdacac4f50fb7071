package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.Base64;

/**
 * Turns bytes into their base64 text (as xs:base64Binary).
 */
public class Base64EncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        return new UnsyncStringBuffer(Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * Three bytes make one group of four characters, so only the last chunk of a text is padded.
     */
    public int getNumberOfBytesRequiredToEncode() {
        return 3;
    }
}
