package com.drabenix.xquery.io.provider;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Parses and outputs a single comment on demand.
 */
public class CommentParser
	extends RawNodeParser {

	/**
	 * Constructs a CommentParser
	 *
	 * @param parse A parse sub start.
	 */
	public CommentParser(final CharArrayReference parse) {
		super(parse);
	}

	/**
	 * Parse the segment and output the comment.
	 *
	 * @param runtime Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException Malformed comment or output error.
	 */
	protected void provideImpl(final QueryRuntime runtime,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException {
		int start = 0;
		int end = parse.length();
		while(start < end && CharacterClasses.isWhitespace(parse.charAt(start))) {
			start++;
		}
		while(end > start && CharacterClasses.isWhitespace(parse.charAt(end - 1))) {
			end--;
		}
		// Blanks around the comment are ignored. The end check starts at end - 3, where the
		// last three characters begin; the markers may not overlap, as in "<!-->".
		if(end - start >= 7 && Strings.equalsSubsequence(parse, start, "<!--")
				&& Strings.equalsSubsequence(parse,
					end - "-->".length(),
					"-->")) {
			start += 4;
			end -= 3;
			// The body may not contain "--". Because i is advanced on the first '-', a single '-'
			// followed by another character does not make the loop skip a check it needs.
			for(int i = start; i < end; i++) {
				char test = parse.charAt(i);
				if(test == '-' && ++i < end && parse.charAt(i) == '-') {
					throw WellFormedException.illegalComment();
				}
			}
			CharArrayReference ref = parse.getSubSequence(start, end);
			try {
				// Only the text between "<!--" and "-->" is stored.
				output.storeComment(0, ref, 0, true);
			} finally {
				ref.release();
				ref = null;
			}
			return;
		}
		// Anything not framed by comment markers fails. An empty segment reports char 0.
		throw WellFormedException.illegalCharacter((start < end) ? parse.charAt(start)
				: (char) 0);
	}
}
