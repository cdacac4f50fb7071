/*
 * Holds four pieces of white space captured from a document type declaration, one for each gap the
 * class comment names, with value equality so that two declarations written alike compare equal.
 * Any of the four may be null, and equals and hashCode accept that.
 */
package com.drabenix.xml.parser.markup;

import com.drabenix.util.CharArrayReference;

import java.util.Objects;

/**
 * The white space inside a document type declaration as written in its source:
 * <code>&lt;!DOCTYPE</code>(before name) name (before external id) external id (before markup)
 * [internal subset] (before closing tag)<code>&gt;</code>.
 */
public final class DocTypeMarkup
{
    /**
     * Each field is the white space of one gap in the declaration, kept as it was written.
     */
    private final CharArrayReference m_whiteSpaceBeforeName;
    private final CharArrayReference m_whiteSpaceBeforeExternalId;
    private final CharArrayReference m_whiteSpaceBeforeMarkup;
    private final CharArrayReference m_whiteSpaceBeforeClosingtag;

    public DocTypeMarkup(CharArrayReference whiteSpaceBeforeName, CharArrayReference whiteSpaceBeforeExternalId,
                         CharArrayReference whiteSpaceBeforeMarkup, CharArrayReference whiteSpaceBeforeClosingtag)
    {
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        m_whiteSpaceBeforeExternalId = whiteSpaceBeforeExternalId;
        m_whiteSpaceBeforeMarkup = whiteSpaceBeforeMarkup;
        m_whiteSpaceBeforeClosingtag = whiteSpaceBeforeClosingtag;
    }

    public CharArrayReference getWhiteSpaceBeforeName()
    {
        return m_whiteSpaceBeforeName;
    }

    public CharArrayReference getWhiteSpaceBeforeExternalId()
    {
        return m_whiteSpaceBeforeExternalId;
    }

    public CharArrayReference getWhiteSpaceBeforeMarkup()
    {
        return m_whiteSpaceBeforeMarkup;
    }

    public CharArrayReference getWhiteSpaceBeforeClosingtag()
    {
        return m_whiteSpaceBeforeClosingtag;
    }

    /**
     * Two markups are equal when each pair of fields is equal or both are null; the pieces
     * themselves are compared with CharArrayReference's own equals.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof DocTypeMarkup))
            return false;
        final DocTypeMarkup markup = (DocTypeMarkup) other;
        return Objects.equals(m_whiteSpaceBeforeName, markup.m_whiteSpaceBeforeName)
            && Objects.equals(m_whiteSpaceBeforeExternalId, markup.m_whiteSpaceBeforeExternalId)
            && Objects.equals(m_whiteSpaceBeforeMarkup, markup.m_whiteSpaceBeforeMarkup)
            && Objects.equals(m_whiteSpaceBeforeClosingtag, markup.m_whiteSpaceBeforeClosingtag);
    }

    /**
     * Hashes the same four fields that equals compares, so equal markups give equal hashes, as
     * hash-based collections require.
     */
    public int hashCode()
    {
        return Objects.hash(m_whiteSpaceBeforeName, m_whiteSpaceBeforeExternalId, m_whiteSpaceBeforeMarkup,
                            m_whiteSpaceBeforeClosingtag);
    }
}
