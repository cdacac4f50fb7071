/*
 * Yields one prepared character chunk once, with a caller-supplied byte count; reset makes it
 * available again.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.textiterator;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

public class SingleValueTextIterator extends AbstractTextIterator implements TextIterator {
    /**
     * One shared instance for the null reference with zero bytes; its consumed flag is shared by
     * every holder.
     */
    public static final SingleValueTextIterator NULL_REFERENCE = new SingleValueTextIterator(CharArrayReference.NULL_REFERENCE, 0);
    private final CharArrayReference m_value;
    private boolean m_hasNextBeenCalled;

    public SingleValueTextIterator(CharArrayReference charArrayReference, int numberOfBytesInString) {
        super(numberOfBytesInString);
        m_value = charArrayReference;
        m_hasNextBeenCalled = false;
    }

    /**
     * Returns the value on the first call after construction or reset, then null.
     */
    public CharArrayReference next() throws IOException {
        CharArrayReference returnValue = null;
        if (!m_hasNextBeenCalled) {
            m_hasNextBeenCalled = true;
            returnValue = m_value;
        }
        return returnValue;
    }

    public boolean hasNext() {
        return !m_hasNextBeenCalled;
    }

    public void reset() {
        m_hasNextBeenCalled = false;
    }
}
