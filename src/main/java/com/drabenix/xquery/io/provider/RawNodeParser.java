package com.drabenix.xquery.io.provider;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Implementation of OutputSequenceProvider that stores a raw node sequence
 * and outputs one of it on demand via a subclass implementation of parsing.
 *
 */
public abstract class RawNodeParser
	implements OutputSequenceProvider {

	/**
	 * Raw parsebuffer.
	 */
	private final CharArrayReference m_parse;

	/**
	 * Start offset of the current segment.
	 */
	private int m_offset;

	/**
	 * End offset of the current segment.
	 */
	private int m_next;

	/**
	 * Raw nodes are never aggregated.
	 * @return False.
	 */
	public final boolean isAggregated() {
		return false;
	}

	/**
	 * Constructs a RawNodeParser.
	 *
	 * @param parse A parse segment.
	 */
	protected RawNodeParser(final CharArrayReference parse) {
		m_parse = parse;
		m_offset = 0;
	}

	/**
	 * Advances to the next NUL-separated segment.
	 *
	 * @param rt Query runtime to obtain parser etc from.
	 * @return True if next offset is valid.
	 */
	public final boolean next(final QueryRuntime rt) {
		// Segments are separated by NUL. Every call after the first skips the separator at m_next.
		// The check on m_next > 0 means a segment that starts with NUL at offset 0 stays where it
		// is.
		m_offset = (m_next > 0) ? m_next + 1 : m_next;
		m_next = m_parse.indexOf('\0', m_offset);
		if(m_next < 0) {
			m_next = m_parse.length(); // Last segment runs to the end.
		}
		// Returns false for an empty segment, such as one produced by two NULs in a row or a
		// trailing NUL. provideAll therefore stops at the first empty segment.
		return m_offset < m_next && m_offset >= 0;
	}

	/**
	 * Fully convert all segments to nodes.
	 * @param rt Query runtime.
	 * @param out The sequence to output to.
	 * @throws TLException refer to out stream.
	 */
	public final void provideAll(final QueryRuntime rt, final OutputSequence out) throws TLException {
		// Each call to next moves past one segment before provide parses it.
		while(next(rt)) {
			provide(rt, out);
		}
	}

	/**
	 * Parse next segment.
	 * @param rt Query runtime.
	 * @param output The sequence to output to.
	 * @throws TLException refer to out stream.
	 */
	public final void provide(final QueryRuntime rt,
			final OutputSequence output) throws TLException {
		// The variable starts as NULL_REFERENCE so the finally block can release it even if
		// getSubSequence throws.
		CharArrayReference parse = CharArrayReference.NULL_REFERENCE;
		try {
			provideImpl(rt, output, parse = m_parse.getSubSequence(m_offset, m_next));
		} finally {
			parse.release();
		}
	}

	/**
	 * Return a URI for this.
	 * @return Always null.
	 * @throws TLException Never.
	 */
	public CharArrayReference getDocumentURI() throws TLException {
		return null;
	}

	/**
	 * Release resources.
	 *
	 * @throws TLException Release error.
	 */
	public void release() throws TLException {
		// Most raw parsers don't need to clean up.
		;

	}

	/**
	 * Parse the segment and output its node.
	 *
	 * @param rt Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException refer to QueryRuntime.
	 */
	protected abstract void provideImpl(final QueryRuntime rt,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException;
}
