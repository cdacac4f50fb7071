package com.drabenix.util.regexp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of a search with {@link RegularExpression#matchSubString(RegularMatchState, CharSequence, int, int)}:
 * the input searched and where the last match found in it starts and ends (indexes into the whole
 * input), with its groups. One state serves one thread.
 */
public class RegularMatchState {
	/**
	 * The matcher of the last search, reused while the pattern stays the same.
	 */
	private Matcher m_matcher;
	/**
	 * The input of the last search, or null.
	 */
	private CharSequence m_input;
	/**
	 * Whether the last search found a match.
	 */
	private boolean m_matched;
	/**
	 * The start index of the last match.
	 */
	private int m_startIndex;
	/**
	 * The end index (exclusive) of the last match, 0 before any.
	 */
	private int m_endIndex;

	/**
	 * Returns the index in the input where the last match starts.
	 */
	public final int getStartIndex() {
		return m_startIndex;
	}

	/**
	 * Returns the index in the input just past the last match.
	 */
	public final int getEndIndex() {
		return m_endIndex;
	}

	/**
	 * Searches input[start, end) for the pattern; ^ and $ still refer to the whole input. On a
	 * match, records it and returns true; otherwise keeps the last match and returns false.
	 */
	final boolean find(final Pattern pattern, final CharSequence input, final int start, final int end) {
		// Matchers are reused only for the very same Pattern object. An equal pattern compiled
		// anew gets a fresh matcher.
		if (m_matcher == null || m_matcher.pattern() != pattern) {
			m_matcher = pattern.matcher(input);
		} else {
			m_matcher.reset(input);
		}
		m_input = input;
		// Transparent bounds let lookaround see text outside the region. Non-anchoring bounds keep
		// ^ and $ at the ends of the whole input, not at the region edges. Requires 0 <= start <=
		// end <= input.length().
		m_matcher.useAnchoringBounds(false).useTransparentBounds(true).region(start, end);
		m_matched = m_matcher.find();
		if (m_matched) {
			// Matcher indexes count into the whole input, not from start.
			m_startIndex = m_matcher.start();
			m_endIndex = m_matcher.end();
		}
		return m_matched;
	}

	/**
	 * Forgets the input and the last match.
	 */
	final void clear() {
		m_input = null;
		m_matched = false;
		m_startIndex = 0;
		m_endIndex = 0;
	}

	/**
	 * Returns the input of the last search, or null.
	 */
	final CharSequence getInput() {
		return m_input;
	}

	/**
	 * Returns the text group n (0 for the whole match) of the last match captured, or null when
	 * the search did not match or the group does not exist or took part in no match.
	 */
	final CharSequence getGroup(final int n) {
		// groupCount() excludes group 0, and start(n) is -1 for a group that took no part.
		// m_matched is false before the first find, so m_matcher is set past this test.
		if (!m_matched || n > m_matcher.groupCount() || m_matcher.start(n) < 0) {
			return null;
		}
		return m_input.subSequence(m_matcher.start(n), m_matcher.end(n));
	}
}
