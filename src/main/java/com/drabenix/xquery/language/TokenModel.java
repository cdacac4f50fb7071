package com.drabenix.xquery.language;

import com.drabenix.xquery.XQueryVersion;

import java.util.Iterator;

/**
 *
 * This class uses a linear, linked list which supports
 * insertion of tokens at the end. Note that this class
 * is not synchronized.
 *
 */

// TODO: Whenever asked for a token, return a clone of the symbol's token instead.
// TODO: Provide a way to quickly retrieve the number of tokens without iterating through them.
// TODO: Provide a way to quickly retrieve the n'th token without iterating from the beginning (e.g. a pool!!)
// TODO: Convert this class to a position-based model.

public class TokenModel {

	private Token m_currentToken;
	private Token m_headToken;
	protected XQueryVersion m_xqueryVersion;

    // Symbol tokens indexed by their type plus SYMBOL_MAP_OFFSET.
	private static final Token[] SYMBOL_MAP;
	private static final int SYMBOL_MAP_OFFSET;

	static
	{
	    // min and max both start at 0, so the table always covers type 0. For example, types -2..7
	    // give size 10 and offset 2.
	    int min = 0;
	    int max = 0;
	    for ( int counter = 0; counter < XQueryTokens.SYMBOL_TOKEN_PAIRS.length; counter++ )
	    {
	        int type = XQueryTokens.SYMBOL_TOKEN_PAIRS[ counter ].getType();
            max = Math.max( max, type );
            min = Math.min( min, type );
	    }
	    SYMBOL_MAP = new Token[ max - min + 1 ];
	    SYMBOL_MAP_OFFSET = -min;
	    for ( int counter = 0; counter < XQueryTokens.SYMBOL_TOKEN_PAIRS.length; counter++ )
	    {
	        final Token token = XQueryTokens.SYMBOL_TOKEN_PAIRS[ counter ];
	        SYMBOL_MAP[ token.getType() + SYMBOL_MAP_OFFSET ] = token;
	    }
	}

	public TokenModel( XQueryVersion xqueryVersion )
	{
		m_xqueryVersion = xqueryVersion;
		m_headToken = null;
		m_currentToken = null;
	}

	/**
	 * Add a token to the end of the token sequence this
	 * model represents. Compound tokens get a copy of the
	 * categories of the symbol token of the given type.
	 *
	 */
	public void add( Token token )
	{

		assert token != null : "TokenModel::add(): token is null.";
		if ( token.isCompound() )
		{
			// A type outside the table range throws ArrayIndexOutOfBoundsException. Types within
			// range that have no pair give null, and their categories are left as they are.
			Token symbol = getSymbol( token );
			if ( symbol != null )
			{
				int[] categories = symbol.getCategories();
				if ( categories != null )
			    {
	    		    int length = categories.length;
	    		    // Categories are copied, so a change to one token does not alter the shared
	    		    // symbol.
	    		    token.m_categories = new int[ length ];
	    		    System.arraycopy( categories, 0, token.m_categories, 0, length );
			    }
			}
		}

		if ( m_headToken == null )
		{
			m_headToken = token;
		}
		else
		{
		    m_currentToken.m_nextToken = token;
		    token.m_previousToken = m_currentToken;
		}
		m_currentToken = token;

	}

	/**
	 * Returns the number of tokens in this model.
	 */
	// TODO: avoid iterating through token list
	public final int getSize()
	{
		int counter = 0;
		Token token = m_headToken;
		while( token != null )
		{
			counter++;
			token = token.m_nextToken;
		}
		return counter;
	}

	/**
	 *  TODO: Instead of returning the token itself, which is being referenced by the model,
	 * return a clone.
	 */
	public final Token getTokenAt( int index )
	{
		assert index >= 0 : "TokenModel::getTokenAt(): index out of range.";
		Token token = m_headToken;
		int counter = 0;
		while ( counter < index && token != null )
		{
			counter++;
			token = token.m_nextToken;
		}
		return token;
	}

	public final Token getLastToken()
	{
	    return m_currentToken;
	}

	public final void setLastToken( Token token )
	{
	    if ( m_headToken == null )
	        add( token );
	    else
	    {
	        // Replaces the current last token. When the model holds only one token, the head is
	        // replaced.
	        if ( m_currentToken.m_previousToken == null )
	            m_headToken = token;
	        else
	            m_currentToken.m_previousToken.m_nextToken = token;
	        token.m_previousToken = m_currentToken.m_previousToken;
	        m_currentToken = token;
	    }
	}

	public final void makeLastToken( Token newEnd )
	{
		m_currentToken = newEnd;
		// Drops the tail after newEnd; the tokens cut off are not cleared.
		m_currentToken.m_nextToken = null;
	}

	public final boolean isEmpty()
	{
		return m_headToken == null;
	}

	public final void clear()
	{
		m_headToken = null;
		m_currentToken = null;
	}

	public final Iterator<Token> iterator()
	{
		return new ModelIterator();
	}

	public final Iterator<Token> iterator( boolean splitCompoundTokens )
	{
		if ( splitCompoundTokens )
			return new SplittingModelIterator();
		else
			return new ModelIterator();
	}

	private class ModelIterator implements Iterator {

		protected Token m_nextToken;

		public ModelIterator()
		{
			m_nextToken = m_headToken;
		}

		public boolean hasNext()
		{
		    return m_nextToken != null;
		}

		public Object next()
		{
			Token token = m_nextToken;
		    if ( m_nextToken != null )
		    {
		         m_nextToken = m_nextToken.m_nextToken;
		    }
		    return token;
		}

		/**
		 * Removal is not supported and does nothing.
		 */
		public void remove() { }

	}

	private final class SplittingModelIterator extends ModelIterator {

		private int m_subIndex;

		private SplittingModelIterator()
		{
			super();
		}

		/**
		 * Yields one token per part of each compound token, each as a new token of type -1. Plain
		 * tokens are returned as they are, after their lengths are reset from the lexical value.
		 */
		public Object next()
		{

			if ( m_nextToken != null )
			{
			    Token token = m_nextToken;
			    final int type = token.getType();
			    final int[] categories = token.getCategories();
			    if ( type == 0 || categories.length == 1 )
			    {
			        m_nextToken = m_nextToken.m_nextToken;
			        token.m_lengths = new int[] { token.getLexicalValue().getLength() };
			        return token;
			    }
			    else
			    {
                    final int category = categories[ m_subIndex ];
                    final int count = categories.length;
					final int offset = token.getOffset( m_subIndex );
					final int length = token.getLength( m_subIndex );
					final int line = token.getLine( m_subIndex );
					final int lineOffset = token.getLineOffset( m_subIndex );
					int originalOffset = token.getOffset( 0 );
					// The lexical value is indexed relative to the first part. If a part lies
					// before part 0, that part's own offset is used as the base instead.
					if ( offset - originalOffset < 0 ) originalOffset = offset;
					Token clone = new Token(
						-1,
						null,
						token.getLexicalValue().getSubSequence( offset - originalOffset, offset - originalOffset + length ),
						offset,
						new int[] { category }
					);
					clone.setLine( line );
					clone.setLineOffset( lineOffset );
	                clone.m_lexicalValue = clone.getValue();
	                clone.m_lengths = new int[] { clone.getLexicalValue().getLength() };
					m_subIndex++;
					if ( m_subIndex >= count )
					{
						m_nextToken = m_nextToken.m_nextToken;
						m_subIndex = 0;
					}
					return clone;
			    }

			}
			else
				return null;

		}

	}

	// Get the symbol associated with this token.
	private static Token getSymbol( Token token )
	{
	    return SYMBOL_MAP[ token.getType() + SYMBOL_MAP_OFFSET ];
	}

}
