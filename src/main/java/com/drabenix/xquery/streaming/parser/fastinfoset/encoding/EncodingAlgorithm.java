/*
 * Common contract for turning a byte array into text, where each algorithm also reports its unit
 * size in bytes.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;

import java.io.UnsupportedEncodingException;

public interface EncodingAlgorithm {

    public int getNumberOfBytesRequiredToEncode();

    public CharArrayReference encode(byte[] bytes) throws UnsupportedEncodingException;
}
