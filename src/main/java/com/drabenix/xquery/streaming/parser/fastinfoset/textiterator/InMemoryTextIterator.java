/*
 * Buffers every chunk of another iterator up front so the text can be replayed; next walks the
 * stored list and reset rewinds to its start.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.util.ArrayList;

public class InMemoryTextIterator extends AbstractTextIterator implements TextIterator {
    private ArrayList m_listOfCharArrayReferences;
    private int m_indexOfCurrentCharArray;

    /**
     * Drains the given iterator completely and takes its declared byte count rather than counting
     * what was read.
     */
    public InMemoryTextIterator(TextIterator textIterator) throws IOException {
        super(textIterator.getNumberOfBytesInText());
        m_listOfCharArrayReferences = new ArrayList();
        while (textIterator.hasNext()) {
            m_listOfCharArrayReferences.add(textIterator.next());
        }
        m_indexOfCurrentCharArray = 0;
    }

    /**
     * Returns null once the list is exhausted instead of throwing.
     */
    public CharArrayReference next() throws IOException {
        CharArrayReference returnValue = null;
        if (hasNext()) {
            returnValue = (CharArrayReference)m_listOfCharArrayReferences.get(m_indexOfCurrentCharArray);
            m_indexOfCurrentCharArray++;
        }
        return returnValue;
    }

    public boolean hasNext() {
        return m_indexOfCurrentCharArray < m_listOfCharArrayReferences.size();
    }

    public void reset() {
        m_indexOfCurrentCharArray = 0;
    }
}
