package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Iterates over the sequence returned by a str:string-split method.
 *
 * A substring is any substring obtained from an input string $s1 by deleting
 * zero or more characters, as delimited by positions of occurrences of a
 * string $s2 in the input string (but not by a position within $s2 itself).
 * All characters preceding the first occurrence of $s2 and following the last
 * occurrence of $s2 within $s1 are considered to be part of a token.
 */
class StringSplitSequence
    extends AbstractValueSequence {

    /**
     * The current result. We save one construction between calls to getTypedValue()
     * and next().
     */
    private final XSString m_result;

    /**
     * The string to be split.
     */
    private final XSString m_operand;

    /**
     * The delimiter string.
     */
    private final XSString m_delimiter;

    /**
     * Whether or not next has already been fetched.
     */
    private boolean m_isNextFetched;

    /**
     * The current substring reference.
     */
    private CharArrayReference m_reference;

    /**
     * The iterator's position in the operand.
     */
    private int m_index;

    /**
     * Constructs a StringSplitSequence that splits operand on occurrences of
     * delimiter.
     *
     * @param operand the string to split
     * @param delimiter the delimiter string
     */
    StringSplitSequence (XSString operand, XSString delimiter) {
        // Both strings are held by reference; this code reads them but does not copy them.
        m_operand = operand;
        m_delimiter = delimiter;
        m_result = new XSString();
    }

    /**
     * Returns a string representation of the current substring.
     *
     * @return String
     */
    public String toString() {
        // "{empty}" is shown when no substring is pending, for example after getTypedValue has
        // consumed it.
        return m_reference != null ? m_reference.toString() : "{empty}";
    }

    /**
     * This sequence contains strings only, so we simply return that type.
     *
     * @return ItemType
     */
    public final ItemType getItemType() {
        return BaseAtomicType.XS_STRING;
    }

    public final boolean hasNext() {

        // If next was already fetched, it's there.
        boolean result = true;

        // hasNext advances the iteration and remembers the result, so the following next returns
        // true without advancing again.
        if (!m_isNextFetched) {

            // Otherwise, we try to fetch it.
            result = next();

            // Once fetched, mark it as such.
            if (result) {
                m_isNextFetched = true;
            }
        }

        return result;
    }

    public final boolean next() {
        boolean result = false;

        // If the next item was already fetched by hasNext(), we hand it out;
        // otherwise, we release the current one and fetch a new one.
        if (m_isNextFetched) {
            m_isNextFetched = false;
            // The pending substring fetched by hasNext is handed out as is.
            return true;
        }
        else if (m_reference != null) {

            // We should release the entire underlying map.
            m_reference.release();
            m_reference = null;
        }

        int operandLength = m_operand.length(),
            delimiterLength = m_delimiter.length();

        // An empty operand yields no tokens at all. m_index is set to operandLength + 1 once the
        // last token has been produced, which ends the iteration.
        if (!m_operand.isEmpty() && m_index <= operandLength) {

            // This depends on whether the delimiter is empty or not.
            result = true;
            // An empty delimiter returns the whole operand as a single token.
            if (m_delimiter.isEmpty()) {

                // If the delimiter is empty, the returned sequence is
                // identical to that of the operand argument.
                m_index = operandLength + 1;
                m_reference = m_operand.copy (false);
            }
            // Second, we check if we have to split into characters.
            else if (m_delimiter.length() == 0) {
                if (m_index < operandLength) {

                    // Then, each character in the operand is a string in the
                    // split list. We return the char at the current index.
                    m_reference = m_operand.getSubSequence (m_index,
                        m_index + 1);
                }
                else {
                    result = false;
                }

                // We always increment the index in this case.
                ++m_index;
            }
            else {

                // To search for the delimiter string, we key off the first
                // char.
                char c = m_delimiter.charAt (0);
                // Token start. A match that begins at start gives a zero-length token, so "a,,b"
                // split on "," gives "a", "" and "b".
                int start = m_index;

                while (m_index < operandLength) {

                    // Whenever we have a match for the first char, we start
                    // searching through the entire string.
                    if (m_operand.charAt (m_index) == c) {

                        // We search for a match with the entire delimiter
                        // string.
                        int delimiterIndex = 1,
                            operandIndex = m_index + 1;

                        // The loop stops at the end of the operand, so a partial delimiter at the
                        // tail counts as no match.
                        while (delimiterIndex < delimiterLength &&
                            operandIndex < operandLength &&
                            m_operand.charAt (operandIndex) ==
                            m_delimiter.charAt (delimiterIndex)) {
                            ++operandIndex;
                            ++delimiterIndex;
                        }

                        // If we have a complete match, we get the sub
                        // sequence (really a char reference in this case) of
                        // all characters between the initial start index and
                        // the current _m_index_ (which is the start of the
                        // delimiter). Once we have that, we set _m_index_
                        // to the character position after the delimiter, as
                        // per XQuery 1.0 F&O.
                        if (delimiterIndex == delimiterLength) {
                            m_reference = m_operand.getSubSequence (start,
                                m_index);
                            // Resumes just past the delimiter. A delimiter at the very end
                            // therefore leaves m_index equal to operandLength, and the next call
                            // yields a trailing empty token.
                            m_index = operandIndex;
                            break;
                        }
                    }

                    // If we haven't found the beginning of the delimiter,
                    // we move up.
                    ++m_index;
                }

                // With no delimiter found, the remainder to the end forms the last token, and the
                // index moves past the end to stop the iteration.
                if (m_reference == null) {
                    m_reference = m_operand.getSubSequence (start,
                        operandLength);
                    // Setting m_index past the end makes the guard above fail on the next call.
                    m_index = operandLength + 1;
                }
            }
        }

        return (result);
    }

    /**
     * Stores the current substring to the output sequence.
     *
     * @param outSequence the OutputSequence to store <code>text</code> to
     * @param level the level to store the text at
     */
    public final void storeAll (OutputSequence outSequence, int level)
        throws TLException
    {
        if (level > 0) {
            outSequence.storeText (1, getTypedValue(), level, true);
        }
        else {
            outSequence.storeTypedValue (getTypedValue());
        }
    }

    public final void end()
        throws TLException
    {
        // Ending rewinds the sequence, so it can be iterated again from the start.
        reset();
    }

    public final TypedValue getTypedValue() {

        // This is a little more complicated. m_reference is a substring
        // reference that traces through m_operand. m_result keeps track of this
        // based on each result returned by next().
        if (m_reference != null) {
            // The old result is released before re-attaching, and the reference is released once
            // attached, so at most one substring is held.
            m_result.release();
            m_result.attach (m_reference);
            m_reference.release();
            m_reference = null;
        }

        return m_result;
    }

    /**
     * Returns whether there is no pending substring.
     *
     * @return true if there is no pending substring; otherwise, false
     */
    public final boolean isEmpty() {

        // Becomes true after getTypedValue consumes the pending substring, even while more tokens
        // remain.
        return m_reference == null;
    }

    /**
     * Resets this iteration to the start.
     */
    protected final void resetImpl() {
        // It may be in use, but it will be re-"attach"-ed anyway.
        m_result.release();
        // Clears the result so that a value read after reset is empty rather than left over from
        // the previous iteration.
        m_result.makeEmpty();

        if (m_reference != null) {
            m_reference.release();
            m_reference = null;
        }

        // The fetched flag is cleared here, so a value fetched by hasNext before reset is
        // dropped and the next call fetches from the start.
        m_isNextFetched = false;
        m_index = 0;
    }
}

// End of class StringSplitSequence
