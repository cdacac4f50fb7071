package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xquery.XQueryArtifact;

/**
 * The text of an XQuery expression.
 * 
 * <p>The class XQueryExpression embodies the text of a translated XQuery expression.
 * Its {@link com.drabenix.util.CharArraySequence charArray}
 * points to the segment of XQuery source text that this expression was translated from.</p>
 * 
 * <p>The text of an XQueryExpression might be an actual, translated, substring of the XQuery source
 * text, or a string constant that didn't originate from the XQuery source statement.
 * if applicable, the {@link #getExpressionId() expressionId} equals -1.<br>
 * It is possible, that some other text passing through XQuery is designed to be encapsulated by an XQueryExpression,
 * if applicable, the {@link #getExpressionId() expressionId} will reflect this information.</p>
 */
public final class XQueryExpression
    extends CharArraySequence
{
    private final int m_expressionId;
    private final XQueryArtifact m_artifact;
    private final boolean m_isCompilerGenerated;


    /**
     * Wrap the given text as a whole, without expression id or artifact.
     * 
     * @param s  The text to wrap.
     * @see CharArraySequence#CharArraySequence(char[], int, int)
     */
    public XQueryExpression(CharArrayReference s)
    {
        // Covers the whole reference from offset zero; id -1 and a null artifact mark text with no
        // source expression, yet it still counts as translated text.
        this(-1, null, s, 0, s.length());
    }


    /**
     * Wrap the given string.
     * 
     * @param s  A constant string, typically something like "processing a statement".
     * @see CharArraySequence#CharArraySequence(char[], int, int)
     */
    public XQueryExpression(String s)
    {
        // Constant strings get their own char array, carry no id or artifact, and are always
        // flagged as compiler generated.
        super(s.toCharArray(), 0, s.length());
        m_expressionId = -1;
        m_artifact = null;
        m_isCompilerGenerated = true;
    }


    /**
     * Extract a substring from the given initial text.
     * 
     * @param initialText  The larger text - typically an entire query statement.
     * @see CharArraySequence#CharArraySequence(char[], int, int)
     */
    public XQueryExpression(int expressionId, XQueryArtifact a, CharArrayReference initialText, int start, int end)
    {
        // start and end are relative to the reference's own offset; for example, an offset of 10
        // with start 3 and end 8 gives array position 13 and length 5.
        super(initialText.getArray(),
              initialText.getOffset() + start,
              end - start);

        m_expressionId = expressionId;
        m_artifact = a;
        m_isCompilerGenerated = false;
    }


    /**
     * Extract a substring from the given initial text.
     * The expression id and artifact is copied from <code>ancestor</code>.
     * 
     * @param ancestor  An existing expression, typically one with a meaningful id attached.
     * @param constant  The expression text.
     * @see CharArraySequence#CharArraySequence(char[], int, int)
     */
    public XQueryExpression(XQueryExpression ancestor, CharArrayReference constant)
    {
        super(constant.getArray(),
              constant.getOffset(),
              constant.getLength());

        // Keeps the ancestor's id and artifact so generated text can still be traced back to its
        // source expression.
        m_expressionId = ancestor.m_expressionId;
        m_artifact = ancestor.m_artifact;
        m_isCompilerGenerated = true;
    }


    /**
     * Create a shallow copy of this expression and reduce it upto <code>maxLength</code> number of characters.
     */
    public final XQueryExpression reduce(int maxLength)
    {
        XQueryExpression result = new XQueryExpression(this);
        // Shares the same array and offset and only shortens the length; a maxLength at or above
        // length() leaves the text unchanged.
        result.reposition(getOffset(), Math.min(length(), maxLength));
        return result;
    }


    protected XQueryExpression(XQueryExpression source)
    {
        // Copies every field, including the compiler-generated flag, so the copy reports the same
        // origin as its source.
        super(source.getArray(), source.getOffset(), source.getLength());
        m_expressionId = source.m_expressionId;
        m_artifact = source.m_artifact;
        m_isCompilerGenerated = source.m_isCompilerGenerated;
    }


    /**
     * Answer this expression's unique id if applicable.
     * 
     * @return  The expression id or -1, iff this expression has no unique id.
     */
    public final int getExpressionId()
    {
        return m_expressionId;
    }


    /**
     * Answer the {@link XQueryArtifact} that this expression belongs to, if applicable.
     * 
     * @return  The artifact that created this expression or <code>null</code>, if this
     * expression has no artifact attached to it.
     */
    public final XQueryArtifact getArtifact()
    {
        return m_artifact;
    }


    /**
     * Answer true iff this expression was generated by the compiler, and not translated
     * from a frontend text.
     */
    public final boolean isCompilerGenerated()
    {
        return m_isCompilerGenerated;
    }
}
