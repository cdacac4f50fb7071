/*
 * Streams a declared number of bytes from an InputStream in fixed-size chunks and turns each chunk
 * into characters with an EncodingAlgorithm. Only the final chunk can be shorter, and hasNext
 * stays true until the count of bytes read reaches the declared length.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.EncodingAlgorithm;

import java.io.IOException;
import java.io.InputStream;

public class EncodingAlgorithmTextIterator extends AbstractTextIterator implements TextIterator {
    public static final int DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION = 1600;
    private EncodingAlgorithm m_encodingAlgorithm;
    private InputStream m_inputStream;
    private final int m_maxNumberOfBytesForEachIteration;
    private long m_numberOfBytesRead;
    private byte[]  m_currentData;

    public EncodingAlgorithmTextIterator(EncodingAlgorithm encodingAlgorithm,
                                         InputStream inputStream,
                                         long numberOfBytesInText) {
        // Rounds the default chunk down to whole words: for a 7-byte word, 1600 % 7 = 4, giving
        // 1596.
        this(encodingAlgorithm, inputStream, numberOfBytesInText, DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION
            - DEFAULT_NUMBER_OF_BYTES_FOR_EACH_ITERATION % encodingAlgorithm.getNumberOfBytesRequiredToEncode());
    }

    public EncodingAlgorithmTextIterator(EncodingAlgorithm encodingAlgorithm,
                                         InputStream inputStream,
                                         long numberOfBytesInText,
                                         int maxNumberOfBytesForEachIteration) {
        super(numberOfBytesInText);
        m_encodingAlgorithm = encodingAlgorithm;
        m_inputStream = inputStream;
        m_maxNumberOfBytesForEachIteration = maxNumberOfBytesForEachIteration;
        m_numberOfBytesRead = 0;
        m_currentData = new byte[m_maxNumberOfBytesForEachIteration];
        // The chunk size must be a whole multiple of the bytes per encoded word, so no word is
        // split across two chunks. With 1600 bytes, a 4-byte word size fits exactly 400 words; the
        // default is cut down to whole words (1599 bytes for 3-byte base64 groups).
        assert ((m_maxNumberOfBytesForEachIteration % m_encodingAlgorithm.getNumberOfBytesRequiredToEncode()) == 0) : "Make sure we pass the encoding algorithm enough data to form a whole word.";
    }

    public CharArrayReference next() throws IOException {
        CharArrayReference returnValue = null;
        if (hasNext()) {
            // A full chunk is read only if it ends strictly before the text does; otherwise the
            // rest goes into a new array sized to it. With 4000 bytes and 1600-byte chunks this
            // reads 1600, 1600, then 800; with exactly 3200 bytes the second 1600 already takes
            // the else branch.
            if ((m_numberOfBytesRead + m_maxNumberOfBytesForEachIteration) < getNumberOfBytesInText()) {
                // The same buffer is refilled on each full-chunk call.
                int numRead = IO.readFully(m_inputStream, m_currentData, true);
                m_numberOfBytesRead += numRead;
                assert (numRead == m_maxNumberOfBytesForEachIteration) : "EncodingAlgorithmTextIterator::next(): Ran out of data to read.";
            } else {
                // In this branch at most one chunk of bytes remains, so the int cast cannot lose
                // bits.
                int remainder = (int)(getNumberOfBytesInText() - m_numberOfBytesRead);
                m_currentData = new byte[remainder];
                int numRead = IO.readFully(m_inputStream, m_currentData, true);
                m_numberOfBytesRead += numRead;
                assert (numRead == remainder) : "EncodingAlgorithmTextIterator::next(): Ran out of data to read.";
            }
            returnValue = m_encodingAlgorithm.encode(m_currentData);
        }
        return returnValue;
    }

    public boolean hasNext() {
        return m_numberOfBytesRead < getNumberOfBytesInText();
    }

    /**
     * Leaves the stream position alone; chunks already read are not produced again.
     */
    public void reset() {

    }
}
