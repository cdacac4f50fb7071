package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.UnsupportedEncodingException;

/**
 * Passes the bytes through as a UTF-8 string.
 */
public class CDATAEncodingAlgorithm implements EncodingAlgorithm {

	public int getNumberOfBytesRequiredToEncode() {
		return 1;
	}

	public CharArrayReference encode(byte[] bytes) throws UnsupportedEncodingException {
		// Bytes that are not valid UTF-8 are replaced during decoding, not rejected.
		return new CharString(new String(bytes, "UTF-8"));
	}
}
