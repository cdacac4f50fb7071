/*
 * A Token that records up to MAX (8) pieces of source text, each as an offset, a length, a line
 * and a column, kept in parallel arrays indexed by m_tokenCount. An instance is either built from
 * a first piece or created empty and filled later with set or setAbs from another token.
 * addTokenIndex appends further pieces, and reset clears the count and isSet so the object can be
 * reused.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.language.Token;

public class CompoundToken extends Token
{
	private int m_tokenCount;
	private boolean isSet;
	private static final int MAX=8;

	public CompoundToken(int index, CharArrayReference buffer, int offset, int length, int line, int line_offset)
	{
		super(index, "", buffer, offset, null);
		m_tokenCount=0;
		m_offsets=new int[MAX];
		m_lengths=new int[MAX];
		m_lines=new int[MAX];
		m_lineOffsets=new int[MAX];
		m_offsets[0]=offset;
		m_lengths[0]=length;
		m_lines[0]=line;
		// Stores the offset minus line_offset; for example, offset 57 with line_offset 50 stores
		// 7.
		m_lineOffsets[0]=offset-line_offset;
		m_tokenCount++;
		isSet=true;
	}

	public CompoundToken()
    {
    	super(-1, "", null, -1, null);
		m_offsets=new int[MAX];
		m_lengths=new int[MAX];
		isSet=false;
    }



	public final void set(Token token, int line, int column)
	{
		set(token, line, column, false);
	}

	private void set(Token token, int line, int column, boolean type)
	{
		symbol=token.getType();
		left=-1;
		right=token.getPosition();
		value=token.getValue();
        m_typeName=token.getTypeName();
		m_line=line;
		// The flag selects how column is read: setAbs stores it as given, while set subtracts it
		// from the position. For example, position 120 with column 100 stores 20 through set and
		// 100 through setAbs.
		m_lineOffset=type ? column : right-column;
		m_left=0;
		m_right=0;
		m_tokenCount=0;
		// Fresh arrays are allocated on each call, so pieces recorded earlier are dropped, not
		// overwritten in place.
		m_offsets=new int[MAX];
		m_lengths=new int[MAX];
		m_lines=new int[MAX];
		m_lineOffsets=new int[MAX];
		m_offsets[0]=token.getPosition();
		m_lines[0]=line;
		m_lineOffsets[0]=type ? column : token.getPosition()-column;
		// With a null value, the first length stays 0 from the new array.
		if(token.getValue()!=null)
			m_lengths[m_tokenCount]=token.getValue().getLength();
		m_tokenCount++;
		isSet=true;
	}

	public final void setAbs(Token token, int line, int column)
	{
		set(token, line, column, true);
	}



	/**
	 * The arrays keep their old contents, but with the count at 0 the next addTokenIndex writes
	 * from index 0 again.
	 */
	public final void reset()
	{
		symbol=0;
		isSet=false;
		m_tokenCount=0;
	}


	public final boolean isSet()
	{
		return isSet;
	}

	public final void addTokenIndex(int offset, int length, int line, int line_offset)
	{
        // The assert runs only with assertions enabled; otherwise a ninth piece throws
        // ArrayIndexOutOfBoundsException.
        assert(m_tokenCount<MAX) : "A compound token may only accomodate MAX tokens.";
        m_offsets[m_tokenCount]=offset;
		m_lengths[m_tokenCount]=length;
		m_lines[m_tokenCount]=line;
		m_lineOffsets[m_tokenCount]=offset-line_offset;
        m_tokenCount++;
    }

	public final int getOffset(int index)
	{
		assert(index<m_tokenCount) : "CompoundToken::getOffset: The offset for the token does not exist.";
        return m_offsets[index];
    }

	public final int getLength(int index)
	{
		assert(index < m_tokenCount) : "CompoundToken::getOffset: The offset for the token does not exist.";
        return m_lengths[index];
    }

	public final void setValue(CharArrayReference value)
    {
	    this.value = value;
    }

    public final void setType(int type, String typeName)
    {
        symbol=type;
        m_typeName=typeName;
    }

	public final int getTokenCount()
	{
		return m_tokenCount;
	}

    public final boolean isCompound()
    {
        return true;
    }

    /**
     * The array itself is returned, always of length MAX; only the first getTokenCount entries
     * hold pieces.
     */
    public final int[] getOffsets()
    {
        return this.m_offsets;
    }

    public final int[] getLengths()
    {
        return this.m_lengths;
    }

    public final int[] getLines()
    {
        return this.m_lines;
    }

    /**
     * Unlike getOffset, there is no check against the token count here.
     */
    public final int getLine(int index)
    {
        return this.m_lines[index];
    }

    public final int[] getLineOffsets()
    {
        return this.m_lineOffsets;
    }

    public final int getLineOffset(int index)
    {
        return this.m_lineOffsets[index];
    }
}
