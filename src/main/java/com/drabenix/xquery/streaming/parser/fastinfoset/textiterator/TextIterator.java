/*
 * Contract for reading a text chunk by chunk, knowing its declared byte length and rewinding.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

public interface TextIterator {
    CharArrayReference next() throws IOException;

    boolean hasNext();

    long getNumberOfBytesInText();

    void reset();
}
