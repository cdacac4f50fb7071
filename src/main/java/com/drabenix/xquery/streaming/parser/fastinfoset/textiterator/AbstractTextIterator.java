/*
 * Base for text iterators that stores the declared byte length of the text and defines equality by
 * walking two iterators in step and comparing their chunks.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import java.io.IOException;

public abstract class AbstractTextIterator implements TextIterator {
    private final long m_numberOfBytesInText;

    public AbstractTextIterator(long numberOfBytesInText) {
        m_numberOfBytesInText = numberOfBytesInText;
    }

    public long getNumberOfBytesInText() {
        return m_numberOfBytesInText;
    }

    /**
     * Consumes both iterators chunk by chunk, so the same text split at different boundaries
     * compares unequal; both are reset afterwards, and an IOException yields false.
     */
    public boolean equals(Object o) {
        boolean result = false;
        try {
            if (o instanceof TextIterator) {
                TextIterator otherIterator = (TextIterator)o;
                result = true;
                while (hasNext() && otherIterator.hasNext() && result) {
                    result = next().equals(otherIterator.next());
                }
                if (result) {
                    result = (hasNext() == otherIterator.hasNext());
                }
                reset();
                otherIterator.reset();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }
}
