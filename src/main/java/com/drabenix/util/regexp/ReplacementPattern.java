package com.drabenix.util.regexp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;

/**
 * The replacement of fn:replace: literal text and references $n to the groups of a match. It is
 * built once (addStatic, addDynamic) and then used for each input: target a match state, append
 * the unmatched text before each match and replace() the match, then construct() the result,
 * which adds the text after the last match.
 */
public class ReplacementPattern {
	/**
	 * The parts in order: CharSequence for literal text, Integer for a group number.
	 */
	private final ArrayList<Object> m_parts = new ArrayList<Object>();
	/**
	 * The result being built.
	 */
	private final StringBuilder m_result = new StringBuilder();
	/**
	 * The match state the group references read.
	 */
	private RegularMatchState m_state;

	/**
	 * Adds the literal text replacement[start, end).
	 */
	public final void addStatic(final CharArrayReference replacement, final int start, final int end) {
		if (start < end) {
			// An empty range adds no part.
			m_parts.add(replacement.subSequence(start, end).toString());
		}
	}

	/**
	 * Adds a reference to group n (0 for the whole match). A group that does not exist or did not
	 * take part in the match gives the empty string.
	 */
	public final void addDynamic(final int group) {
		m_parts.add(Integer.valueOf(group));
	}

	/**
	 * Starts a new result over the matches the state will hold; the state is cleared.
	 */
	public final void target(final RegularMatchState state) {
		m_state = state;
		// Clearing drops the previous input, so construct() adds a tail only once this state has
		// searched again.
		m_state.clear();
		m_result.setLength(0);
	}

	/**
	 * Appends length characters of the input from start, unchanged.
	 */
	public final void append(final CharSequence input, final int start, final int length) {
		// StringBuilder.append takes an end index, hence start + length.
		m_result.append(input, start, start + length);
	}

	/**
	 * Appends the replacement of the state's current match.
	 */
	public final void replace() {
		assert m_state != null : "ReplacementPattern::replace(): no match state targeted.";
		for (final Object part : m_parts) {
			if (part instanceof Integer) {
				final CharSequence group = m_state.getGroup(((Integer) part).intValue());
				// A missing or non-participating group gives null and so adds nothing.
				if (group != null) {
					m_result.append(group);
				}
			} else {
				m_result.append((CharSequence) part);
			}
		}
	}

	/**
	 * Appends the input after the last match and returns the result.
	 */
	public final CharArrayReference construct() {
		final CharSequence input = m_state == null ? null : m_state.getInput();
		if (input != null) {
			// A failed search keeps the last match, so the tail starts after the last match found.
			// For "abcabc" with the last match at [1, 3), "abc" is appended.
			m_result.append(input, m_state.getEndIndex(), input.length());
		}
		return new CharString(m_result.toString());
	}
}
