package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes text escaped for the place in XML markup it goes to.
 */
public final class XMLEncoder {
	public static final char[] ENCODED_AMPERSAND = "&amp;".toCharArray();
	public static final char[] ENC_DOUBLE_QUOTE = "&quot;".toCharArray();
	public static final char[] ENC_SINGLE_QUOTE = "&apos;".toCharArray();
	/**
	 * The '>' of "]]>", encoded.
	 */
	public static final char[] ENCODED_TAG_CLOSER = "&gt;".toCharArray();
	/**
	 * Starts a decimal character reference.
	 */
	public static final String UNICODE_PREFIX = "&#";
	/**
	 * Starts a hexadecimal character reference.
	 */
	public static final String UNICODE_HEX_PREFIX = "&#x";

	private XMLEncoder() {
	}

	/**
	 * Returns true for a high surrogate, the first char of a pair.
	 */
	public static boolean isStartOfSurrogatePair(final char c) {
		return Character.isHighSurrogate(c);
	}

	/**
	 * Returns the code point of a surrogate pair.
	 */
	public static int composeSurrogateCharacter(final char high, final char low) {
		return Character.toCodePoint(high, low);
	}

	/**
	 * Writes character data with &amp;, &lt;, &gt; and carriage returns escaped, so the text cannot
	 * be read as markup.
	 */
	public static void encodeText(final Writer writer, final CharArrayReference value) throws IOException {
		final char[] data = value.getArray();
		// stop is an exclusive end in the backing array. Indices here are absolute, not relative
		// to the span.
		final int stop = value.getOffset() + value.getLength();
		int start = value.getOffset();
		for (int i = start; i < stop; i++) {
			final String escape;
			// Each run without escapes is written in one call, from start up to the escaped char.
			switch (data[i]) {
				case '&': escape = "&amp;"; break;
				case '<': escape = "&lt;"; break;
				case '>': escape = "&gt;"; break;
				// On reading, line-end normalisation would turn a literal carriage return into a
				// newline. The reference keeps it.
				case '\r': escape = "&#xD;"; break;
				default: continue;
			}
			writer.write(data, start, i - start);
			writer.write(escape);
			start = i + 1;
		}
		// This writes the tail after the last escape, or the whole span when nothing was escaped.
		writer.write(data, start, stop - start);
	}

	/**
	 * Writes an attribute value for double quotes: &amp;, &lt;, " and tab, newline and carriage
	 * return (which attribute normalisation would turn into spaces) as references.
	 */
	public static void encodeDoubleQuote(final Writer writer, final CharArrayReference value) throws IOException {
		encodeAttribute(writer, value, '"', ENC_DOUBLE_QUOTE);
	}

	/**
	 * Appends an attribute value for double quotes, as {@link #encodeDoubleQuote(Writer, CharArrayReference)}.
	 */
	public static void encodeDoubleQuote(final UnsyncStringBuffer buffer, final CharArrayReference value) {
		try {
			encodeAttribute(buffer, value, '"', ENC_DOUBLE_QUOTE);
		} catch (final IOException e) {
			throw new IllegalStateException(e); // A string buffer does not fail.
		}
	}

	/**
	 * Writes an attribute value for single quotes, as encodeDoubleQuote but escaping '.
	 */
	public static void encodeSingleQuote(final Writer writer, final CharArrayReference value) throws IOException {
		encodeAttribute(writer, value, '\'', ENC_SINGLE_QUOTE);
	}

	/**
	 * '>' is left as is, which attribute values allow. Only the chosen quote is escaped, so the
	 * other quote passes through.
	 */
	private static void encodeAttribute(final Writer writer, final CharArrayReference value, final char quote,
			final char[] quoteReference) throws IOException {
		for (int i = 0, n = value.length(); i < n; i++) {
			final char c = value.charAt(i);
			if (c == quote) {
				writer.write(quoteReference);
			} else if (c == '&') {
				writer.write(ENCODED_AMPERSAND);
			} else if (c == '<') {
				writer.write("&lt;");
			} else if (c == '\t' || c == '\n' || c == '\r') {
				// For example, tab becomes "&#9;", newline "&#10;" and carriage return "&#13;".
				writer.write(UNICODE_PREFIX + (int) c + ";");
			} else {
				writer.write(c);
			}
		}
	}

	/**
	 * Writes the content of a CDATA section; a "]]>" in it closes the section after "]]" and opens
	 * a new one before "&gt;".
	 */
	public static void encodeCDATASection(final Writer writer, final CharArrayReference value) throws IOException {
		// For example, "a]]>b" is written as "a]]]]><![CDATA[>b".
		writeSplitting(writer, value, "]]>", 2, "]]><![CDATA[");
	}

	/**
	 * Writes the content of a comment (or of a processing instruction); "--", which a comment may
	 * not hold, gets a space between the dashes, as does a final '-'.
	 */
	public static void encodeComment(final Writer writer, final CharArrayReference value) throws IOException {
		final int n = value.length();
		for (int i = 0; i < n; i++) {
			final char c = value.charAt(i);
			writer.write(c);
			// For example, "a--b" becomes "a- -b" and "a-" becomes "a- ", so no "--" appears
			// before the closer is added.
			if (c == '-' && (i + 1 == n || value.charAt(i + 1) == '-')) {
				writer.write(' ');
			}
		}
	}

	/**
	 * Writes the content of a processing instruction; "?>" gets a space between its characters.
	 */
	public static void encodeProcessingInstruction(final Writer writer, final CharArrayReference value) throws IOException {
		// For example, "x?>y" becomes "x? >y".
		writeSplitting(writer, value, "?>", 1, " ");
	}

	/**
	 * Writes value, inserting insert after the first split characters of each occurrence of seq.
	 */
	private static void writeSplitting(final Writer writer, final CharArrayReference value, final String seq,
			final int split, final String insert) throws IOException {
		final int n = value.length();
		for (int i = 0; i < n; i++) {
			// Checking the first char avoids building a subsequence at most positions. The bounds
			// check keeps subSequence inside value.
			if (i + seq.length() <= n && value.charAt(i) == seq.charAt(0) && seq.contentEquals(value.subSequence(i, i + seq.length()))) {
				writer.write(seq, 0, split);
				writer.write(insert);
				// The loop increment adds the last 1, so the next pass starts right after the
				// split part. For "]]>" with split 2 it starts on '>', which is then written as
				// plain text.
				i += split - 1;
			} else {
				writer.write(value.charAt(i));
			}
		}
	}
}
