/*
 * Turns streamed chunks of plain text into paragraph events: listener.paragraph marks each
 * paragraph start, listener.text passes line content, and text(NULL_REFERENCE, true) closes an
 * open paragraph. State carries across process calls. m_offset turns chunk indexes into running
 * positions. The dangling CR and LF flags hold a line end that falls at a chunk's end, so the next
 * chunk can decide whether it breaks a paragraph. checkParagraphBreak makes each break decision
 * from blank lines, the hints, a capitalized next line or a change of indentation. Call begin
 * before each document; a false return from the listener stops processing of the current chunk.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharacterClasses;

/**
 * DefaultTextModel examines plain text to discover paragraphs and passes both the paragraphs and their constituent
 * words on to the provided listener. It uses a variety of heuristics to locate the paragraphs and may be changed
 * through one or more hint method calls.
 */
public class DefaultTextModel implements TextModel {
	
	/**
	 * True while a paragraph is open, meaning paragraph was sent and no closing text(..., true)
	 * has followed yet.
	 */
	private boolean m_paragraphWritten;
	private boolean m_originalParagraphWritten;
	/**
	 * Whether the last line ended in terminal punctuation as judged by isPeriodChar; used by the
	 * BREAK_AT_TERMINATED_LINES rule.
	 */
	private boolean m_precedingPeriod;
	/**
	 * Set when a chunk ends right after a line end, so the next chunk's leading text decides the
	 * break.
	 */
	private boolean m_danglingLineFeed;
	private boolean m_danglingCarriageReturn;
	/**
	 * True while the text since start holds only whitespace, so there is nothing yet to pass on.
	 */
	private boolean m_isAllWhitespace;
	/**
	 * One reusable view, retargeted onto each chunk's array and repositioned over the line to pass
	 * on.
	 */
	private final CharArraySequence m_sequence;
	/**
	 * Characters consumed by earlier chunks of this document, added to indexes to report paragraph
	 * positions.
	 */
	private int m_offset;
	/**
	 * Carriage return count at the last paragraph event. The second paragraph argument is the
	 * position minus this, e.g. 100 - 4 = 96.
	 */
	private int m_lastCarriageReturnCount;
	private int m_carriageReturnCount;
	/**
	 * Leading whitespace width of the previous line, compared by checkParagraphBreak to find
	 * indentation changes.
	 */
	private int m_indentCount;
	private boolean m_breakAtTerminatedLines;
	private boolean m_breakAtAnyLine;
	private boolean m_breakIfCapitalized;
	
	/**
	 * Default constructor: a paragraph will be started from the beginning of the first set of characters passed to the
	 * listener.
	 */
	public DefaultTextModel() {
		this(false);
	}
	
	/**
	 * Provided constructor: a paragraph will be started from the beginning of the first set of characters passed to the
	 * listener only if the provided argument is set to false.
	 * 
	 * @param omitFirstTag indicates whether the first paragraph should be surrounded by paragraph tags.
	 */
	public DefaultTextModel(final boolean omitFirstTag) {
		m_paragraphWritten = omitFirstTag;
		m_originalParagraphWritten = omitFirstTag;
		// Starts on the empty reference's array; process retargets it before each use.
		m_sequence = new CharArraySequence(CharArrayReference.NULL_REFERENCE.getArray());
	}
	
	/**
	 * Resets the per-document state so the instance can be reused. The break hints are kept.
	 */
	public void begin() {
		m_paragraphWritten = m_originalParagraphWritten;
		m_offset = 0;
		m_danglingCarriageReturn = false;
		m_danglingLineFeed = false;
		m_isAllWhitespace = true;
		m_precedingPeriod = false;
		m_carriageReturnCount = 0;
		m_lastCarriageReturnCount = 0;
		m_indentCount = 0;
	}
	
	public boolean usesNestedItems() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.streaming.parser.text.TextModel#process(com.drabenix.xquery.streaming.parser.text.TextModel.
	 * TextListener, com.drabenix.util.CharArrayReference, boolean)
	 */
	public void process(final TextModel.TextListener listener, final CharArrayReference data, final boolean last)
		throws TLException {
		final int end = data.getOffset() + data.getLength();
		int pos = data.getOffset();
		final char[] array = data.getArray();
		// A chunk that ended on '\r' followed by one starting with '\n' is a split CRLF: the '\n'
		// is consumed here. If it is the chunk's only character, the decision waits again as a
		// dangling LF.
		if (m_danglingCarriageReturn) {
			if (pos < end) {
				if (array[pos] == '\n') {
					pos++;
					if (pos == end) {
						m_danglingLineFeed = true;
					} else if (checkParagraphBreak(array, pos, end)) {
						if (m_paragraphWritten) {
							if (!listener.text(CharArrayReference.NULL_REFERENCE, true)) {
								return;
							}
							final int position = m_offset + pos;
							if (!listener.paragraph(position, position - m_lastCarriageReturnCount)) {
								return;
							}
							m_lastCarriageReturnCount = m_carriageReturnCount;
						}
						m_danglingLineFeed = false;
						m_precedingPeriod = false;
					}
				}
			}
			m_danglingCarriageReturn = false;
		} else if (m_danglingLineFeed) {
			// The break test looks at the new chunk's leading text; a paragraph is closed and a
			// new start reported only if one is open.
			if ((pos < end) && (checkParagraphBreak(array, pos, end)) && (m_paragraphWritten)) {
				if (!listener.text(CharArrayReference.NULL_REFERENCE, true)) {
					return;
				}
				final int position = m_offset + pos;
				if (!listener.paragraph(position, position - m_lastCarriageReturnCount)) {
					return;
				}
				m_lastCarriageReturnCount = m_carriageReturnCount;
			}
			m_precedingPeriod = false;
			m_danglingLineFeed = false;
		}
		int start = pos;
		m_isAllWhitespace &= !m_precedingPeriod; // text following a terminated line is never treated as leading whitespace
		while (pos < end) {
			final char ch = array[pos];
			if (ch == '\r') {
				m_carriageReturnCount++;
				// Looks back from the character before the '\r', bounded by the chunk start, for
				// terminal punctuation.
				m_precedingPeriod |= isPeriodChar(array, pos - 1, data.getOffset());
				pos++;
				if (pos < end) {
					if (array[pos] == '\n') {
						pos++;
						if (pos < end) {
							final boolean isAllWhitespace = CharacterClasses.isWhitespace(array[pos]);
							final boolean start2paragraph = checkParagraphBreak(array, pos, end);
							if (start2paragraph) {
								if (!m_isAllWhitespace) {
									m_sequence.retarget(data.getArray());
									m_sequence.reposition(start, pos - start - 2); // 2 : skipping \r\n
									if (matchLineNumber(m_sequence)) {
										// bare line numbers are dropped
									} else {
										// Opens a paragraph first if none is open, so every text
										// call falls inside one.
										if (!m_paragraphWritten) {
											m_paragraphWritten = true;
											if (!listener.paragraph(m_offset + start, (m_offset + start)
												- m_lastCarriageReturnCount)) {
												return;
											}
											m_lastCarriageReturnCount = m_carriageReturnCount;
										}
										// Passing true closes the paragraph; clearing the flag
										// makes the next line open a new one.
										if (!listener.text(m_sequence, true)) {
											return;
										}
										m_paragraphWritten = false;
									}
								}
								start = pos;
								m_isAllWhitespace = isAllWhitespace;
								m_precedingPeriod = false;
							} else if (m_isAllWhitespace) {
								start = pos;
								m_isAllWhitespace = isAllWhitespace;
							}
						} else {
							m_danglingLineFeed = true;
						}
					}
				} else {
					m_danglingCarriageReturn = true;
				}
			} else if (ch == '\n') {
				m_precedingPeriod |= isPeriodChar(array, pos - 1, data.getOffset());
				pos++;
				if (pos < end) {
					final boolean isAllWhitespace = CharacterClasses.isWhitespace(array[pos]);
					final boolean start2paragraph = checkParagraphBreak(array, pos, end);
					if (start2paragraph) {
						if (!m_isAllWhitespace) {
							m_sequence.retarget(data.getArray());
							m_sequence.reposition(start, pos - start - 1);
							if (matchLineNumber(m_sequence)) {
								// bare line numbers are dropped
							} else {
								if (!m_paragraphWritten) {
									m_paragraphWritten = true;
									if (!listener.paragraph(m_offset + start, (m_offset + start)
										- m_lastCarriageReturnCount)) {
										return;
									}
									m_lastCarriageReturnCount = m_carriageReturnCount;
								}
								if (!listener.text(m_sequence, true)) {
									return;
								}
								m_paragraphWritten = false;
							}
						}
						start = pos;
						m_isAllWhitespace = isAllWhitespace;
						m_precedingPeriod = false;
					} else if (m_isAllWhitespace) {
						start = pos;
						m_isAllWhitespace = isAllWhitespace;
					}
				} else {
					m_danglingLineFeed = true;
				}
			} else if ((m_isAllWhitespace) && (!CharacterClasses.isWhitespace(ch))) {
				m_isAllWhitespace = false;
				start = pos;
			}
			pos++;
		}
		// The rest of the chunk goes out as unfinished text (false), so the paragraph stays open
		// across chunks.
		if (!m_isAllWhitespace) {
			if (!m_paragraphWritten) {
				m_paragraphWritten = true;
				if (!listener.paragraph(m_offset + start, (m_offset + start) - m_lastCarriageReturnCount)) {
					return;
				}
				m_lastCarriageReturnCount = m_carriageReturnCount;
			}
			m_sequence.retarget(data.getArray());
			m_sequence.reposition(start, end - start);
			if (!listener.text(m_sequence, false)) {
				return;
			}
			// Remembers whether the chunk ends in terminal punctuation for the next chunk's break
			// test.
			m_precedingPeriod = isPeriodChar(array, end - 1, data.getOffset());
		}
		// The final chunk closes any open paragraph.
		if (last) {
			if (m_paragraphWritten) {
				if (!listener.text(CharArrayReference.NULL_REFERENCE, true)) {
					return;
				}
			}
		}
		m_offset += data.length();
	}

	/**
	 * Method to apply hint to the models: DefaultTextModel understands the following hints:
	 * <ul>
	 * <li>BREAK_AT_TERMINATED_LINES: break paragraphs at lines ending in terminal punctuation</li>
	 * <li>BREAK_AT_ANY_LINE: break paragraphs at every line</li>
	 * <li>BREAK_IF_NEXT_CAPITALIZED: break paragraphs where the next line starts with a capitalized word</li>
	 * </ul>
	 */
	public void hint(final TextModel.Hint hint) {
		switch (hint) {
			case BREAK_AT_TERMINATED_LINES :
				breakAtTerminatedLines();
				break;
			case BREAK_AT_ANY_LINE :
				breakAtAnyLine();
				break;
			case BREAK_IF_NEXT_CAPITALIZED :
				m_breakIfCapitalized = true;
				break;
			default: /* ignore */
		}
	}
	
	public final void breakAtTerminatedLines() {
		m_breakAtTerminatedLines = true;
	}
	
	public final void noBreakAtTerminatedLines() {
		m_breakAtTerminatedLines = false;
	}
	
	public final void breakAtAnyLine() {
		m_breakAtAnyLine = true;
	}
	
	public final void noBreakAtAnyLine() {
		m_breakAtAnyLine = false;
	}
	
	/**
	 * Skips trailing whitespace backwards to the last real character. ':' ';' '!' '?' always count
	 * as terminal, and '.' counts unless checkAbbreviation treats the word before it as an
	 * abbreviation.
	 */
	private boolean isPeriodChar(final char [] buffer, int offset, final int start) {
		boolean result = false;
		while ((offset > start) && (CharacterClasses.isWhitespace(buffer[offset]))) {
			offset--;
		}
		if (offset >= start) {
			switch (buffer[offset]) {
				case ':' :
				case ';' :
				case '!' :
				case '?' :
					result = true;
					break;
				case '.' :
					result = !checkAbbreviation(buffer, start, offset);
					break;
				default: /* no-op */
			}
		}
		return result;
	}
	
	/**
	 * True for text under 10 characters made of digits, a '.', then only whitespace: "12. " and
	 * "1." match, while "12" and "12.a" do not.
	 */
	private static boolean matchLineNumber(final CharArrayReference seq) {
		boolean result = false;
		final int len = seq.length();
		if (len < 10) {
			char ch = seq.charAt(0);
			if (CharacterClasses.isDecimalDigit(ch)) {
				int pos = 1;
				while ((pos < len) && (CharacterClasses.isDecimalDigit(seq.charAt(pos)))) {
					pos++;
				}
				if (pos < len) {
					if (seq.charAt(pos) == '.') {
						result = true;
						pos++;
						while ((result) && (pos < len)) {
							// check for trailing whitespace
							ch = seq.charAt(pos);
							result = CharacterClasses.isWhitespace(ch);
							pos++;
						}
					}
				}
			}
		}
		return result;
	}
	
	private boolean checkParagraphBreak(final char [] array, final int start, final int end) {
		assert ((start >= 0) && (start <= end) && (end <= array.length));
		// A set hint decides the break at once; in that case m_indentCount is left unchanged.
		boolean result = m_breakAtAnyLine || (m_precedingPeriod && m_breakAtTerminatedLines);
		if (!result) {
			int count = 0;
			int pos = start;
			while ((pos < end) && (CharacterClasses.isWhitespace(array[pos]))) {
				// A '\n' within the leading whitespace means a blank line. The count restarts, so
				// it measures only the last line's indentation.
				if (array[pos] == '\n') {
					result = true;
					count = 0;
				} else {
					count++;
				}
				pos++;
			}
			if ((m_breakIfCapitalized) && (pos < end)) {
				// Needs an uppercase letter followed by a character that is not uppercase, so
				// "Hello" starts a break and "NASA" does not.
				if ((Character.isUpperCase(array[pos])) && (pos + 1 < end) && (!Character.isUpperCase(array[pos + 1]))) {
					result = true;
				}
			}
			// An indentation change breaks only once more than one '\r' has been seen, so with
			// bare '\n' line ends this rule does not fire.
			result |= (count != m_indentCount) && (m_carriageReturnCount > 1);
			m_indentCount = count;
		}
		return result;
	}
	
	/**
	 * Looks back from the '.' at end. "e.g." and "U.S." hold single letters between dots and count
	 * as abbreviations, while "ab.c." does not. A word with no dots, such as "Dr", is looked up in
	 * Abbreviations.
	 */
	private boolean checkAbbreviation(final char [] array, final int start, final int end) {
		boolean result = false;
		int count = 0;
		int dots = 0;
		int pos = end - 1;
		while (pos >= start) {
			final char ch = array[pos];
			if ((CharacterClasses.isLetter(ch)) || (ch == '-')) {
				count++;
			} else if (ch == '.') {
				dots++;
				if (count == 1) {
					result = true;
					count = 0;
				} else {
					result = false;
					break;
				}
			} else {
				pos++;
				break;
			}
			if (pos == start) {
				break;
			}
			pos--;
		}
		if (result) {
			result = (count == 1);
		} else if ((count > 0) && (dots == 0)) {
			// m_sequence is saved and restored around the lookup, so the view it held before this
			// call is left as it was.
			final char[] buffer = m_sequence.getArray();
			final int offset = m_sequence.getOffset();
			final int length = m_sequence.getLength();
			m_sequence.retarget(array);
			m_sequence.reposition(pos, end - pos);
			result = Abbreviations.includes(m_sequence);
			m_sequence.retarget(buffer);
			m_sequence.reposition(offset, length);
		}
		return result;
	}
}
