package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.tokens.CompoundToken;

/**
 *
 * A simple lexer token. It represents terminals in a context-free grammar.
 *
 */

public class Token extends Symbol implements Cloneable {

	/**
	 * This static token can be returned
	 * to indicate end-of-file.
	 *
	 */
	public static final Token EOF =
		new Token( 0, "EOF", new NormalizedCompareCharArraySequence( "EOF".toCharArray() ), Integer.MAX_VALUE, null  );

	/**
	 * Label for the token type, kept apart from the numeric type held in symbol; it is not unique.
	 */
	protected String m_typeName;
	protected CharArrayReference m_lexicalValue;
	protected int m_line;
	protected int m_lineOffset;
	protected Token m_previousToken;
	protected Token m_nextToken;
	protected int[] m_categories;
	/**
	 * Per-part data for compound tokens: entry i of offsets, lengths, lines and lineOffsets
	 * describes the same part as m_categories[i]. These stay null for a plain token.
	 */
	protected int[] m_offsets;
	protected int[] m_lengths;
	protected int[] m_lines;
	protected int[] m_lineOffsets;

	/**
	 * Lexer state saved at this token, so relexing can resume here rather than from the start of
	 * the text; null when none was recorded.
	 */
	protected TokenState m_tokenState;

	public Token(int type, String name, CharArrayReference value, int[] categories )
	{
		super( type, value );
		m_typeName = name;
		// Position is kept in the inherited right field; -1 marks a token whose position has not
		// been set yet.
		right = -1;	// -1 means not initialized
		m_line = -1;
		m_lineOffset = -1;
		m_categories = categories;
	}

	public Token(int type, String name, CharArrayReference value, int position, int[] categories )
	{
		super( type, value );
		m_typeName = name;
		right = position;
		m_line = -1;
		m_lineOffset = -1;
		m_categories = categories;
	}

	public final int getType() { return symbol; }

	public CharArrayReference getValue() { return (CharArrayReference) value; }

	public CharArrayReference getLexicalValue() { return m_lexicalValue; }

	public final int getPosition() { return right; }

	public final void setPosition( int position )
    { right = position; }

    public final void setLine( int lineNumber )
	{ m_line = lineNumber; }

	public final void setLineOffset( int lineOffset )
	{ m_lineOffset = lineOffset; }

	public Object clone()
	{
		try
		{
			// The shallow copy shares every array with the original. Only the categories are
			// copied, and only for a non-zero type, so the clone can change its categories without
			// touching the source. Offsets and lengths stay shared.
			Token clone = (Token) super.clone();
			if ( symbol != 0 && m_categories != null )
			{
				clone.m_categories = new int[ m_categories.length ];
				System.arraycopy( m_categories, 0, clone.m_categories, 0, m_categories.length );
			}
			return clone;
		}
		catch ( CloneNotSupportedException e )
		{
			// Cannot happen because Token implements Cloneable; null is returned only to satisfy
			// the checked exception.
			return null;
		}
	}

	/**
	 * Returns the name of the type of this
	 * token. The name is not unique by itself
	 * and should not be parsed but rather used
	 * as a label for a terminal in a grammar.
	 *
	 * @return Name of the type of this token.
	 */
	public String getTypeName() { return m_typeName; }

	/**
	 * Returns the line number this token starts
	 * on.
	 *
	 * @return The starting line number of this token.
	 */
	public final int getLineNumber() { return m_line; }

	/**
	 * Returns the offset in the line number this
	 * token starts on.
	 *
	 * @return The starting line offset of this token.
	 */
	public final int getLineOffset() { return m_lineOffset; }

	/**
	 * Indicates whether this token is a token
	 * that consists of several smaller, disjoint
	 * pieces, or not.
	 *
	 * @return boolean True indicates that this
	 * token represents more than one <i>physical</i>
	 * token in the original text. False indicates
	 * that this token maps to exactly one token
	 * in the original text.
	 */
	public boolean isCompound() { return false; }

	/**
	 * Returns the category of the token part at the given index.
	 * Note, that the given index must be less than
	 * the number of categories of this token.
	 */
	// TODO: provide function to indicate number of contained tokens.
	public int getCategory( int index )
	{
		// This check runs only with assertions enabled; otherwise a bad index surfaces as
		// ArrayIndexOutOfBoundsException.
		assert index < m_categories.length;
		return m_categories[ index ];
	}

	/**
	 * Returns the categories of all token parts.
	 */
	// TODO: provide function to indicate number of contained tokens.
	public int[] getCategories() { return m_categories; }

	/**
	 * This is a special method to be called by the lexical analyzer.
	 */
	public final void set( CompoundToken compoundToken, CharArrayReference value )
	{
		m_offsets = compoundToken.getOffsets();
		m_lengths = compoundToken.getLengths();
		m_lines = compoundToken.getLines();
		m_lineOffsets = compoundToken.getLineOffsets();
		// The arrays are taken by reference from the compound token, so later changes to either
		// one show in both.
		right = compoundToken.getOffset( 0 );	// this maintains the invariant that position points to first token
		this.value = value;
	}

	/**
	 * This is a special method to be called by the lexical analyzer.
	 */
	public final void set( CompoundToken compoundToken, CharArrayReference value, int[] offsets, int[] lengths, int[] lines, int[] lineOffsets )
	{
		m_offsets = offsets;
		m_lengths = lengths;
		right = compoundToken.getOffset( 0 );	// this maintains the invariant that position points to first token
		m_lines = lines;
		m_lineOffsets = lineOffsets;
		this.value = value;
	}

	/**
	 * This is a special method to be called by the lexical analyzer.
	 */
	public void setMultiTokenInfo( int[] offsets, int[] lengths, int[] lines, int[] lineOffsets )
	{
		m_offsets = offsets;
		m_lengths = lengths;
		m_lines = lines;
		m_lineOffsets = lineOffsets;
	}

	/**
	 * Given a valid index for this token,
	 * this method returns the offset into the feed
	 * where the corresponding token part was found.
	 */
	// TODO: provide way to retrieve number of contained tokens.
	public int getOffset( int index ) { return index == 0 && m_offsets == null ? right : m_offsets[ index ]; }

	/**
	 * Given a valid index for this token,
	 * this method returns the length of the corresponding
	 * token part.
	 */
	// TODO: provide way to retrieve number of contained tokens.
	public int getLength( int index ) { return m_lengths[ index ]; }

	/**
	 * Given a valid index for this token,
	 * this method returns the line on which this token
	 * appeared in the original text.
	 */
	// TODO: provide way to retrieve number of contained tokens.
	public int getLine( int index ) { return m_lines[ index ]; }

	/**
	 * Given a valid index for this token,
	 * this method returns the line offset on which this
	 * token appeared in the original text.
	 */
	// TODO: provide way to retrieve number of contained tokens.
	public int getLineOffset( int index ) { return m_lineOffsets[ index ]; }

	/**
	 * Shifts the offset of this token and all of its
	 * sub-tokens by the given delta.
	 */
	public void updateOffsets( int delta )
	{
		// left is shifted only when set (-1 means unset); right, m_left and m_right always move.
		// With delta 5, a token at 10 moves to 15.
		left = left != -1 ? left + delta : left;
		right += delta;
		this.m_left += delta;
		this.m_right += delta;
		if ( m_offsets != null )
		{
			// The loop runs to m_categories.length, so m_categories must be at least as long as
			// m_offsets whenever offsets are set.
			for ( int counter = 0; counter < m_categories.length; counter++ )
			{
			    m_offsets[ counter ] += delta;
			}
		}
		// The saved lexer offset has to move too, or findByOffset and relex would compare against
		// stale positions.
		if ( m_tokenState != null ) { m_tokenState.m_offset += delta; }
	}

	public String toString()
	{
	    return value.toString();
	}

	// for state-driven lexical analysis

	public boolean hasStateInfo() { return m_tokenState != null; }

	/**
	 * This is a special method to be called by the lexical analyzer.
	 */
	public void setTokenState( int offset, int line, int lineOffset, int currentState, int[] stateStack, int stateStackSize )
	{
		// A new state object is made on every call. The state stack array is held by reference,
		// not copied.
		m_tokenState = new TokenState();
		m_tokenState.m_offset = offset;
		m_tokenState.m_currentLine = line;
		m_tokenState.m_currentLineStart = lineOffset;
		m_tokenState.m_currentState = currentState;
		m_tokenState.m_stateStack = stateStack;
		m_tokenState.m_stateStackSize = stateStackSize;
	}

	/**
	 * Lexer snapshot: offset, line, line start, current state and the state stack with its used
	 * size.
	 */
	public static class TokenState {

		public int m_offset;
		public int m_currentLine;
		public int m_currentLineStart;
		public int m_currentState;
		public int[] m_stateStack;
		public int m_stateStackSize;

	}

}
