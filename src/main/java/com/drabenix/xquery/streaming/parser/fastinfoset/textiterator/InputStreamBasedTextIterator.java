package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the text in fixed-size chunks and decodes each chunk with the named charset.
 */
public class InputStreamBasedTextIterator extends AbstractTextIterator implements TextIterator {
	public static final int DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION = 1000;
	private final InputStream m_inputStream;
	private final String m_encoding;
	private final int m_maxNumberOfBytesForEachIteration;
	private long m_numberOfBytesRead;
	private byte[] m_currentData;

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
			// The last chunk is read into an array sized to the remainder. For 2500 bytes in
			// chunks of 1000, the reads are 1000, 1000 and 500.
			if ((m_numberOfBytesRead + m_maxNumberOfBytesForEachIteration) < getNumberOfBytesInText()) {
				int numRead = m_inputStream.read(m_currentData);
				m_numberOfBytesRead += numRead;
				assert (numRead == m_maxNumberOfBytesForEachIteration) : "InputStreamBasedTextIterator::next(): Ran out of data to read.";
			} else {
				int remainder = (int)(getNumberOfBytesInText() - m_numberOfBytesRead);
				m_currentData = new byte[remainder];
				int numRead = m_inputStream.read(m_currentData);
				m_numberOfBytesRead += numRead;
				assert (numRead == remainder) : "InputStreamBasedTextIterator::next(): Ran out of data to read.";
			}
			// Each chunk is decoded on its own, so a multi-byte character that crosses a chunk
			// boundary gets split.
			returnValue = new CharString(new String(m_currentData, m_encoding));
		}
		return returnValue;
	}

	public boolean hasNext() {
		return m_numberOfBytesRead < getNumberOfBytesInText();
	}

	/**
	 * The stream cannot be rewound, so iteration stays where it was.
	 */
	public void reset() {

	}
}
