/*
 * Decodes UTF-8 bytes into text chunk by chunk, replacing malformed or unmappable input instead of
 * throwing. One instance carries state across calls in m_pending, so it must see a value's chunks
 * in order.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class CDATAEncodingAlgorithm implements EncodingAlgorithm {

	private final CharsetDecoder m_decoder = StandardCharsets.UTF_8.newDecoder()
		.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

	/**
	 * The bytes of a character that the previous chunk cut off, put in front of the next chunk.
	 */
	private ByteBuffer m_pending = ByteBuffer.allocate(0);

	public int getNumberOfBytesRequiredToEncode() {
		return 1;
	}

	public CharArrayReference encode(byte[] bytes) throws UnsupportedEncodingException {
		// The pending tail goes first so that a split character is rejoined, and the flip readies
		// the combined bytes for reading.
		ByteBuffer in = ByteBuffer.allocate(m_pending.remaining() + bytes.length).put(m_pending).put(bytes).flip();
		// UTF-8 never yields more chars than input bytes, so this capacity is enough.
		CharBuffer out = CharBuffer.allocate(in.remaining());
		// Passing false for endOfInput leaves an incomplete trailing sequence unread instead of
		// replacing it.
		m_decoder.decode(in, out, false);
		m_pending = in;
		return new CharString(out.flip().toString());
	}
}
