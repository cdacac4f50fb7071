package com.drabenix.xquery.io.provider;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.ParserOptions;
import com.drabenix.xml.parser.entity.BuiltInEntityProvider;
import com.drabenix.xml.parser.entity.EntityProvider;
import com.drabenix.xml.parser.entity.HTMLEntityProvider;
import com.drabenix.xquery.QueryRuntime;

/**
 * Parses and outputs a single Attribute node on demand.
 */
public class AttributeParser
	extends RawNodeParser {
	/**
	 * Constructs an AttributeParser
	 *
	 * @param parse A parse string.
	 */
	public AttributeParser(CharArrayReference parse) {
		super(parse);
	}

	/**
	 * Parse the segment and output the attribute.
	 *
	 * @param runtime Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException Error.
	 */
	protected void provideImpl(final QueryRuntime runtime,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException {
		CharArrayReference valueRef;
		final int length = parse.length();
		// Leading whitespace is skipped, and the first non-blank character must be able to start a
		// name; an empty or all-blank segment fails here and reports char 0.
		int idx = skip(parse, 0, length);
		// ensure legal start.
		if(idx >= length || !CharacterClasses.isLegalNameStart(parse.charAt(idx))) {
			throw WellFormedException.illegalCharacter((idx < length) ? parse.charAt(idx) : (char) 0);
		}
		int prefixOff = -1; // offset to prefix.
		int prefixEnd = -1; // offset to the prefix colon.
		int nameOff = idx;
		int nameEnd = 0;
		boolean nsDecl = false;
		// The 128 mask is the class tested for each name character. Only the first colon switches
		// it, and a second colon then ends the name.
		int charmask = 128; // Class mask tested against the following characters.

		while(++idx < length) {
			final char test = parse.charAt(idx);
			if(CharacterClasses.isOfType(test, (short) charmask)) {
				charmask = 128;
				continue;
			} else if(test == ':' && !nsDecl) { // First colon splits prefix and local name.
				prefixOff = nameOff;
				prefixEnd = idx;
				nameOff = idx + 1;
				// After the colon the next character is tested against mask 64 once, and the mask
				// then returns to 128.
				charmask = 64; // Class mask for the character after the colon.
				nsDecl = true;
				continue;
			}
			// nameEnd is set only when a character ends the name. A segment that is nothing but a
			// name leaves it at 0, and the "=" check below then fails.
			nameEnd = idx;
			break;
		}
		idx = skip(parse, idx, length);
		if(idx >= length || parse.charAt(idx) != '=') {
			throw WellFormedException.illegalCharacter((idx < length) ? parse.charAt(idx) : (char) 0);
		}
		idx++;
		idx = skip(parse, idx, length);
		if(idx >= length) {
			throw WellFormedException.illegalCharacter((idx < length) ? parse.charAt(idx) : (char) 0);
		}
		final char quote = parse.charAt(idx);
		if(quote != '\'' && quote != '"') {
			throw WellFormedException.illegalCharacter(quote);
		}
		idx++;
		final int valueOff = idx;
		int valueEnd = length;
		// The value runs to the end of the segment. Trailing blanks are dropped and then the last
		// character must be the opening quote, so in a='x' the value is x.
		while(valueEnd > idx) { // Drop trailing whitespace and quote char.
			final char ltest = parse.charAt(valueEnd - 1);
			if(CharacterClasses.isWhitespace(ltest)) {
				valueEnd--;
			} else if(ltest != quote) {
				throw WellFormedException.illegalCharacter(ltest);
			} else {
				valueEnd--;
				break;
			}
		}
		// Our value can contain entity refs. Loop through, copy.
		UnsyncStringBuffer buffer = null;
		int copyStart = idx;
		for(; idx < valueEnd; idx++) {
			final char ltest = parse.charAt(idx);
			// The opening quote may not appear inside the value, even though XML permits the other
			// quote kind.
			if(ltest == quote) { // Malformed.
				throw WellFormedException.illegalCharacter(ltest);
			} else if(ltest == '&') {
				// idx now points past '&', so the search for ';' starts on the entity name itself.
				idx++; // Prevent start of range from being considered.
				final int charRef = idx;
				int charRefEnd = -1;
				while(idx < valueEnd) {
					if(parse.charAt(idx) == ';') {
						charRefEnd = idx;
						break;
					}
					idx++;
				}
				if(charRefEnd < 0) {
					// A '&' with no ';' before the closing quote is rejected.
					throw WellFormedException.illegalEntity("");
				}
				final CharArrayReference entRef = parse.getSubSequence(charRef,
						charRefEnd);
				String entName = null;
				Entity entity = null;
				try {
					entity = getEntityProvider(runtime).retrieve(entRef, false);
					if(entity == null) {
						entName = entRef.toString();
					}
				} finally {
					// The entity name sub-reference is released whatever the outcome. Its text is
					// kept as a String first so the error can still name it.
					entRef.release();
				}
				if(entity == null) {
					throw WellFormedException.illegalEntity(entName);
				}
				if(buffer == null) {
					// The buffer is created only when the first entity is met. Its size is the raw
					// value length, which is never smaller than the expanded text for built-in
					// entities.
					buffer = new UnsyncStringBuffer(valueEnd - valueOff);
				}
				// charRef is one past '&'. For a&lt;b with copyStart at 'a', reflen is charRef -
				// copyStart - 1 = 1, which copies just "a".
				int reflen = charRef - copyStart - 1;
				// prior stuff, not including reference '&' char.
				buffer.append(parse, copyStart, reflen);
				buffer.append((CharArrayReference) entity.getValue(null, runtime, 0, Integer.MAX_VALUE, true));
				copyStart = idx + 1; // Leave out charref end, ';'.
			}
		}
		// Flatten buffer. Or lexical range if none.
		if(buffer != null) {
			// The text after the last reference is appended, and the buffer becomes the value
			// reference.
			valueRef = buffer.append(parse, copyStart, valueEnd - copyStart);
		} else {
			valueRef = parse.getSubSequence(valueOff, valueEnd);
		}
		// Create refs for prefix, name.
		CharArrayReference prefixRef = null;
		if(prefixOff >= 0 && prefixEnd >= 0) {
			prefixRef = parse.getSubSequence(prefixOff, prefixEnd);
		}
		final CharArrayReference nameRef = parse.getSubSequence(nameOff, nameEnd);
		// A null prefix is passed to the prefix mapping as-is for unprefixed names.
		final CharArrayReference namespaceRef = runtime.getPrefixMapping().get(
				prefixRef);
		try {
			output.storeAttribute(0,
					prefixRef,
					runtime.getNameTable().get(namespaceRef, nameRef),
					valueRef,
					0,
					null,
					null,
					true);
		} finally {
			// All the references built here are released after the store, even if storeAttribute
			// throws.
			valueRef.release();
			valueRef = null;
			nameRef.release();
			if(prefixRef != null) {
				prefixRef.release();
			}
		}
	}

	/**
	 * Skip whitespace.
	 * @param parse Bounding characters.
	 * @param idx Active index to start at.
	 * @param length max length -idx.
	 * @return Index after whitespace.
	 */
	private static int skip(final CharArrayReference parse,
			int idx,
			final int length) {
		while(idx < length) {
			if(CharacterClasses.isWhitespace(parse.charAt(idx))) {
				idx++;
				continue;
			}
			break;
		}
		return idx;
	}

	/**
	 * If we're in HTML mode, return the HTML entity resolver.
	 * @param runtime Runtime information to use when retrieving options.
	 * @return HTML provider if in HTML mode, otherwise the built-in entity provider.
	 */
	private static EntityProvider getEntityProvider(final QueryRuntime runtime) {
		final CharArrayReference option = runtime.getOption(ParserOptions.BUILT_IN_ENTITIES);
		// HTML entity names are allowed only when the built-in entities option equals HTML;
		// otherwise only the built-in set is resolved.
		if(option != null && option.equals(ParserOptions.HTML)) {
			return HTMLEntityProvider.getInstance();
		}
		return BuiltInEntityProvider.getInstance();
	}
}
