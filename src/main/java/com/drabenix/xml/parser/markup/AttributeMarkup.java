package com.drabenix.xml.parser.markup;

import com.drabenix.util.CharArrayReference;

/**
 * The lexical form of an attribute or namespace declaration as written in its source: the white
 * space around its name and equals sign and the quote character, so that it can be written back as it was.
 */
public final class AttributeMarkup
{
    private final CharArrayReference m_whiteSpaceBeforeName;
    private final CharArrayReference m_whiteSpaceBeforeEquals;
    private final CharArrayReference m_whiteSpaceAfterEquals;
    private final char m_quoteType;

    /**
     * Stores the given references as they are; unlike the meta nodes, nothing is copied here.
     */
    public AttributeMarkup(CharArrayReference whiteSpaceBeforeName, CharArrayReference whiteSpaceBeforeEquals,
                           CharArrayReference whiteSpaceAfterEquals, char quoteType)
    {
        // Only a double or single quote is accepted, and only while assertions are enabled; with
        // them off, any character is stored.
        assert quoteType == '"' || quoteType == '\'' : "AttributeMarkup::AttributeMarkup(): bad quote type.";
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
        m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
        m_quoteType = quoteType;
    }

    public CharArrayReference getWhiteSpaceBeforeName()
    {
        return m_whiteSpaceBeforeName;
    }

    public CharArrayReference getWhiteSpaceBeforeEquals()
    {
        return m_whiteSpaceBeforeEquals;
    }

    public CharArrayReference getWhiteSpaceAfterEquals()
    {
        return m_whiteSpaceAfterEquals;
    }

    /**
     * Returns the quote character, <code>'"'</code> or <code>'\''</code>.
     */
    public char getQuoteType()
    {
        return m_quoteType;
    }
}
