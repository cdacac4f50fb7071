/*
 * Decodes a character stream of chunks, each led by a control code and a length, and feeds the
 * text bodies to a wrapped TextModel while passing that model's callbacks on to the caller's
 * listener. process emits a paragraph event before the first chunk and at each paragraph or
 * chapter break, and reports title and author chunks as properties. The unread body length and the
 * skip count are kept between process calls, so one stream may arrive in several buffers.
 */
package com.drabenix.xquery.streaming.parser.ifilter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.parser.text.TextModel;

class IFilterTextModel implements TextModel, TextModel.TextListener {
	private final TextModel m_textModel;
	private TextListener m_textListener;

	/**
	 * Characters of the current text body still to come in later buffers; zero means the next
	 * character starts a chunk header.
	 */
	private int m_remaining;

	private final XSString m_xsString;

	private boolean m_wasParagraphWritten;
	private int m_streamOffset;
	/**
	 * Running total of header and property characters, added to the offsets the wrapped model
	 * reports so they refer to the raw stream.
	 */
	private int m_controlInfoLength;
	private int m_lastChunkOffset;
	private int m_lastChunkLength;
	/**
	 * Characters still to drop from the front of text, set by position and carried over when a
	 * buffer ends first.
	 */
	private int m_skip;
	
    private final static DocumentPropertyDefinition TITLE = new DocumentPropertyDefinition(
            new QName(null, "title"), BaseAtomicType.XS_STRING); //$NON-NLS-1$
	
    private final static DocumentPropertyDefinition AUTHOR = new DocumentPropertyDefinition(
            new QName(null, "author"), BaseAtomicType.XS_STRING); //$NON-NLS-1$
	
	
	private static final int NO_BREAK = 0;
	private static final int WORD_BREAK = -1;
	private static final int SENTENCE_BREAK = -2;
	private static final int PARAGRAPH_BREAK = -3;
	private static final int CHAPTER_BREAK = -4;

	IFilterTextModel(final TextModel textModel) {
		m_textModel = textModel;
		m_xsString = new XSString();

		m_textModel.hint(TextModel.Hint.BREAK_AT_TERMINATED_LINES);
	}

	public void property(final String name, final TypedValue value) throws TLException {
		m_textListener.property(name, value);
	}

	public boolean text(final CharArrayReference data, final boolean forward) throws TLException {
		return m_textListener.text(data, forward);
	}

	public boolean paragraph(final int startOffset, final int endOffset) throws TLException {
		return m_textListener.paragraph(startOffset + m_controlInfoLength, endOffset + m_controlInfoLength);
	}

	public void begin() {
		m_textModel.begin();

		m_remaining = 0;
		m_wasParagraphWritten = false;
	}

	public boolean usesNestedItems() {
		return m_textModel.usesNestedItems();
	}

	// Each chunk in the stream starts with a break or property code followed by its length
	public void process(final TextListener listener, final CharArrayReference data, final boolean forward)
			throws TLException {
		m_textListener = listener;

		final int size = data.length();
		final char[] array = data.getArray();
		final int offset = data.getOffset();

		// An empty forward buffer is passed on to the wrapped model as a null reference.
		if (size == 0 && forward) {
			m_textModel.process(m_textListener, CharArrayReference.NULL_REFERENCE, true);
		}

		for (int i = 0; i < size; ++i) {
			if (m_remaining == 0) {
				final int control = NativeReader.readShort(array, offset + i);
				++i;
				final int property = NativeReader.readShort(array, offset + i);
				boolean needsBreak = !m_wasParagraphWritten;

				// record chunk boundaries
				m_lastChunkOffset = m_streamOffset;
				// Counts the two header characters plus the body, so a body of 10 gives 12.
				m_lastChunkLength = 2 + property;
				switch (control) {
				case CHAPTER_BREAK:
				case PARAGRAPH_BREAK:
					// Falls through so paragraph and chapter breaks share the text handling below
					// once the paragraph event is forced.
					needsBreak = true;

				case NO_BREAK:
				case SENTENCE_BREAK:
				case WORD_BREAK:
					if (needsBreak) {
						m_wasParagraphWritten = true;
						m_textListener.paragraph(m_streamOffset + m_skip, m_streamOffset + m_skip);
					}

					m_controlInfoLength += 2;
					m_streamOffset += 2;

					++i;

					final int chunk = Math.min(size - i, property);

					// With m_skip 3 and a body of 10 wholly in this buffer, 7 characters starting
					// at i+3 go to the wrapped model; if the skip reaches past this buffer, the
					// shortfall stays in m_skip.
					final int skipped = chunk - m_skip;
					final int index = i + m_skip;
					if (index < size && skipped >= 0) {
						m_textModel.process(this, data.getSubSequence(index, index + skipped), forward);
						m_skip = 0;
					} else {
						m_skip = -skipped;
					}

					m_remaining = property - chunk;
					// Leaves i on the last consumed character, so the loop increment lands on the
					// next header.
					i = index + skipped - 1;

					m_streamOffset += chunk;
					break;

				default: {
					final DocumentPropertyDefinition definition = getProperty(control);

					// Reported only for known codes and only when the value lies wholly in this
					// buffer; the listener receives the shared m_xsString, which is reattached for
					// each property.
					if (definition != null && property >= 0 && i + property < size) {
						m_xsString.attach(array, offset + i + 1, property);
						m_textListener.property(definition.getName().getLocalName().toString(), m_xsString);
					}

					i += Math.max(0, property);

					m_controlInfoLength += 2 + property;
					m_streamOffset += 2 + property;
					break;
				}
				}
			} else if (m_remaining > (size - i)) {
				final int index = i + m_skip;
				if (index < size) {
					m_textModel.process(this, data.getSubSequence(index, size), forward);
					m_skip = 0;
				} else {
					m_skip = index - size;
				}

				i = size;
				m_remaining -= size;
				m_streamOffset += size;
			} else {
				final int index = i + m_skip;
				m_skip = 0;
				m_textModel.process(this, data.getSubSequence(index, index + m_remaining), forward);

				i += m_remaining - 1;
				m_streamOffset += m_remaining;

				m_remaining = 0;
			}
		}
	}

	public void hint(final Hint hint) {
		m_textModel.hint(hint);
	}

	int getChunkOffset() {
		return m_lastChunkOffset;
	}

	int getChunkLength() {
		return m_lastChunkLength;
	}

	void position(final int offset, final int changeBar) {
		m_streamOffset = offset;
		// Keeps how far changeBar lies beyond offset, never negative: position(100, 103) drops the
		// first 3 text characters.
		m_skip = Math.max(0, changeBar - offset);
	}

	private static DocumentPropertyDefinition getProperty(final int code) {
		switch (code) {
		case 2: // PROP_TITLE:
			return TITLE;

		case 4: // PROP_AUTHOR:
			return AUTHOR;

		default:
			return null; // Nothing to be done
		}
	}
}
