package com.drabenix.util;

/**
 * Splits a character sequence into its whitespace-separated tokens, as sub-sequences of it.
 */
public class CharArrayReferenceTokenizer {
	/**
	 * Tokens are sub-sequences of this source, so they share its backing array.
	 */
	private final CharArrayReference m_source;
	private int m_position;

	public CharArrayReferenceTokenizer(final CharArrayReference source) {
		m_source = source;
	}

	/**
	 * Returns true when another token follows.
	 */
	public boolean hasMoreTokens() {
		skipWhitespace();
		return m_position < m_source.length();
	}

	/**
	 * Returns the next token, or null when there is none.
	 */
	public CharArrayReference nextToken() {
		if (!hasMoreTokens()) {
			return null;
		}
		// hasMoreTokens has already skipped the whitespace, so start is the first character of the
		// token.
		final int start = m_position;
		while (m_position < m_source.length() && !CharacterClasses.isWhitespace(m_source.charAt(m_position))) {
			m_position++;
		}
		return m_source.getSubSequence(start, m_position);
	}

	private void skipWhitespace() {
		while (m_position < m_source.length() && CharacterClasses.isWhitespace(m_source.charAt(m_position))) {
			m_position++;
		}
	}
}
