/*
 * Streams a declared number of bytes from an InputStream in chunks of at most 1000 bytes by
 * default and maps each chunk to characters through a RestrictedAlphabet. This class carries no
 * bytes over from one chunk to the next.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.xquery.streaming.parser.fastinfoset.alphabet.RestrictedAlphabet;

import java.io.IOException;
import java.io.InputStream;

public class RestrictedAlphabetTextIterator extends AbstractTextIterator implements TextIterator {
    public static final int DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION = 1000;
    private RestrictedAlphabet m_restrictedAlphabet;
    private InputStream m_inputStream;
    private final int m_maxNumberOfBytesForEachIteration;
    private long m_numberOfBytesRead;
    private byte[]  m_currentData;

    public RestrictedAlphabetTextIterator(RestrictedAlphabet restrictedAlphabet,
                                          InputStream inputStream,
                                          long numberOfBytesInText) {
        this(restrictedAlphabet, inputStream, numberOfBytesInText, DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION);
    }

    public RestrictedAlphabetTextIterator(RestrictedAlphabet restrictedAlphabet,
                                          InputStream inputStream,
                                          long numberOfBytesInText,
                                          int maxNumberOfBytesForEachIteration) {
        super(numberOfBytesInText);
        m_restrictedAlphabet = restrictedAlphabet;
        m_inputStream = inputStream;
        m_maxNumberOfBytesForEachIteration = maxNumberOfBytesForEachIteration;
        m_numberOfBytesRead = 0;
        // Buffer for full chunks; replaced by a smaller array for the final one.
        m_currentData = new byte[m_maxNumberOfBytesForEachIteration];
    }

    /**
     * Returns null when no bytes remain.
     */
    public CharArrayReference next() throws IOException {
        CharArrayReference returnValue = null;
        if (hasNext()) {
            // Reads a full chunk into the reused buffer only if it ends strictly before the text
            // does; otherwise it allocates an array for exactly the remaining bytes. For 2500
            // bytes with 1000-byte chunks that is 1000, 1000, then 500, after which hasNext is
            // false.
            if ((m_numberOfBytesRead + m_maxNumberOfBytesForEachIteration) < getNumberOfBytesInText()) {
                int numRead = IO.readFully(m_inputStream, m_currentData, true);
                m_numberOfBytesRead += numRead;
                assert (numRead == m_maxNumberOfBytesForEachIteration) : "RestrictedAlphabetTextIterator::next(): Ran out of data to read.";
            } else {
                // Fits in an int because in this branch at most one chunk of bytes remains.
                int remainder = (int)(getNumberOfBytesInText() - m_numberOfBytesRead);
                m_currentData = new byte[remainder];
                int numRead = IO.readFully(m_inputStream, m_currentData, true);
                m_numberOfBytesRead += numRead;
                // Short reads are completed by readFully, which throws an EOFException if the
                // stream ends before the declared length.
                assert (numRead == remainder) : "RestrictedAlphabetTextIterator::next(): Ran out of data to read.";
            }
            returnValue = m_restrictedAlphabet.encode(m_currentData);
        }
        return returnValue;
    }

    public boolean hasNext() {
        return m_numberOfBytesRead < getNumberOfBytesInText();
    }

    /**
     * Does nothing; bytes taken from the stream are not re-read.
     */
    public void reset() {

    }
}
