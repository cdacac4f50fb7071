/*
 * Streams a declared number of bytes from an InputStream in fixed-size chunks and decodes them
 * with a named charset into CharString values. One decoder is kept across calls, so a character
 * whose bytes span two chunks is still decoded as a whole.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class InputStreamBasedTextIterator extends AbstractTextIterator implements TextIterator {
	public static final int DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION = 1000;
	private final InputStream m_inputStream;
	private final String m_encoding;
	private final int m_maxNumberOfBytesForEachIteration;
	private long m_numberOfBytesRead;
	private byte[] m_currentData;
	/**
	 * Created on the first decodeChunk call and reused, since it carries state between chunks.
	 */
	private CharsetDecoder m_decoder;
	/**
	 * Undecoded tail of the previous chunk, prepended to the next one.
	 */
	private byte[] m_pendingBytes = new byte[0];

	public InputStreamBasedTextIterator(InputStream inputStream,
                                        long numberOfBytesInText,
                                        String encoding) {
		this(inputStream, numberOfBytesInText, encoding, DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION);
	}

	public InputStreamBasedTextIterator(InputStream inputStream,
                                        long numberOfBytesInText,
                                        String encoding,
                                        int maxNumberOfBytesForEachIteration) {
		super(numberOfBytesInText);
		m_inputStream = inputStream;
		m_numberOfBytesRead = 0;
		m_encoding = encoding;
		m_maxNumberOfBytesForEachIteration = maxNumberOfBytesForEachIteration;
		m_currentData = new byte[m_maxNumberOfBytesForEachIteration];
	}

	public CharArrayReference next() throws IOException {
		CharString returnValue = null;
		if (hasNext()) {
			// Only a chunk ending strictly before the text's end is read at full size; the rest
			// goes into a new array of exactly the remaining length.
			if ((m_numberOfBytesRead + m_maxNumberOfBytesForEachIteration) < getNumberOfBytesInText()) {
				int numRead = IO.readFully(m_inputStream, m_currentData, true);
				m_numberOfBytesRead += numRead;
				assert (numRead == m_maxNumberOfBytesForEachIteration) : "InputStreamBasedTextIterator::next(): Ran out of data to read.";
			} else {
				int remainder = (int)(getNumberOfBytesInText() - m_numberOfBytesRead);
				m_currentData = new byte[remainder];
				int numRead = IO.readFully(m_inputStream, m_currentData, true);
				m_numberOfBytesRead += numRead;
				assert (numRead == remainder) : "InputStreamBasedTextIterator::next(): Ran out of data to read.";
			}
			// Bytes of a multi-byte character that crosses a chunk boundary are kept and
			// decoded together with the next chunk.
			returnValue = new CharString(decodeChunk(m_currentData));
		}
		return returnValue;
	}

	private String decodeChunk(byte[] data) throws IOException {
		// An unknown or illegal charset name makes Charset.forName throw an
		// IllegalArgumentException subclass, reported here as UnsupportedEncodingException;
		// malformed or unmappable input is replaced, not rejected.
		if (m_decoder == null) {
			try {
				m_decoder = Charset.forName(m_encoding).newDecoder()
						.onMalformedInput(CodingErrorAction.REPLACE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE);
			} catch (IllegalArgumentException e) {
				throw new UnsupportedEncodingException(m_encoding);
			}
		}
		ByteBuffer in = ByteBuffer.allocate(m_pendingBytes.length + data.length);
		in.put(m_pendingBytes).put(data);
		in.flip();
		// Next has already counted this chunk, so for the last chunk this is true, the decoder
		// treats it as end of input and is flushed.
		boolean endOfInput = !hasNext();
		CharBuffer out = CharBuffer.allocate((int) (in.remaining() * m_decoder.maxCharsPerByte()) + 2);
		m_decoder.decode(in, out, endOfInput);
		if (endOfInput) {
			m_decoder.flush(out);
		}
		// Bytes the decoder left unconsumed, such as the first byte of a 2-byte UTF-8 character
		// cut at a chunk end, are saved for the next call.
		m_pendingBytes = new byte[in.remaining()];
		in.get(m_pendingBytes);
		out.flip();
		return out.toString();
	}

	public boolean hasNext() {
		return m_numberOfBytesRead < getNumberOfBytesInText();
	}

	public void reset() {

	}
}
