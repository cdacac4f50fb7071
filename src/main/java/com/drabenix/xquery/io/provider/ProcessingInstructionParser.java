package com.drabenix.xquery.io.provider;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Parses and outputs a single Processing Instruction node on demand.
 */
public class ProcessingInstructionParser
	extends RawNodeParser {

	/**
	 * Constructs a ProcessingInstructionParser
	 *
	 * @param parse A raw on demand parse.
	 */
	public ProcessingInstructionParser(final CharArrayReference parse) {
		super(parse);
	}

	/**
	 * Parse the segment and output the processing instruction.
	 *
	 * @param runtime Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException Parse exception.
	 */
	protected void provideImpl(final QueryRuntime runtime,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException {
		int start = 0;
		int end = parse.length();
		// first collapse whitespace
		while(start < end && CharacterClasses.isWhitespace(parse.charAt(start))) {
			start++;
		}
		while(end > start && CharacterClasses.isWhitespace(parse.charAt(end - 1))) {
			end--;
		}
		if(start < end) {
			// now, we should see a '<'
			if(parse.charAt(start) == '<') {
				// seen a '<', sees if next char is a '?'
				if(++start < end && parse.charAt(start) == '?') {
					// seen a '?', is the last char a '>'?
					if(end > start && parse.charAt(end - 1) == '>') {
						// seen a '>', and a '?' as the second last char?
						if(--end > start && parse.charAt(end - 1) == '?') {
							// drop the '?' we just tested for
							end--;
							// drop the '?' we know to be in start
							start++;
							// start of target?
							if(CharacterClasses.isLegalNameStart(parse.charAt(start))) {
								// For <?t data?> the name is "t", leftRef holds the blanks after
								// it, and contentRef holds "data".
								int startName = start; // offset of start of name.
								int endName = -1; // offset of end of name.
								while(true) {
									if(start >= end) {
										endName = start;
										break;
									}
									if(CharacterClasses.isNameCharacter(parse.charAt(start))) {
										start++;
									} else if(CharacterClasses.isWhitespace(parse.charAt(start))) {
										endName = start;
										start++;
										// This inner loop has no end bound. It relies on the '?'
										// that was just removed following the blanks, because that
										// character still stops it.
										while(CharacterClasses.isWhitespace(parse.charAt(start))) {
											start++;
										}
										break;
									} else {
										break;
									}
								}
								// The target must be followed by whitespace or end the
								// instruction, as in <?t?>, which has empty content.
								if(endName >= 0) {
									// finally, the contents
									CharArrayReference targetRef = parse.getSubSequence(startName,
											endName);
									CharArrayReference leftRef = parse.getSubSequence(endName,
											start);
									CharArrayReference contentRef = parse.getSubSequence(start,
											end);
									try {
										output.storePI(0, targetRef, contentRef, 0,
												leftRef, true);
									} finally {
										// All three sub-references are released after the store,
										// even when it throws.
										targetRef.release();
										targetRef = null;
										leftRef.release();
										leftRef = null;
										contentRef.release();
										contentRef = null;
									}
									return;
								}
							}
						}
					}
				}
			}
		}
		throw WellFormedException.illegalCharacter((start < end) ? parse.charAt(start)
				: (char) 0);
	}
}
