package com.drabenix.xquery.io.provider;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Outputs text nodes on demand.
 */
public class TextNodeParser
	extends RawNodeParser {

	/**
	 * Constructs a TextNodeParser with an unparsed value.
	 *
	 * @param parse a parse segment.
	 */
	public TextNodeParser(final CharArrayReference parse) {
		super(parse);
	}

	/**
	 * Output the segment as a text node.
	 *
	 * @param runtime Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException refer to OutputSequence.
	 */
	protected void provideImpl(final QueryRuntime runtime,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException {
		// The raw segment is stored as-is, with no entity expansion and no checks.
		output.storeText(0, parse, 0, true);
	}
}
