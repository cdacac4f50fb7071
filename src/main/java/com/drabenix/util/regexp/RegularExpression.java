package com.drabenix.util.regexp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.regexp.compile.CompileException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regular expression of XQuery 1.0 F&amp;O / XML Schema, compiled with flag bits: 1 (s, '.'
 * matches line ends too), 2 (m, ^ and $ match at line ends), 4 (i, case-insensitive), 8 (x,
 * white space outside character classes ignored), 16 (case-sensitive; the default, overridden by
 * 4). Matching is done by java.util.regex on the translated pattern. Once compiled, an expression
 * may be shared between threads.
 */
public class RegularExpression {
	/**
	 * The pattern as written.
	 */
	private final CharArrayReference m_literalForm;
	/**
	 * The flag bits of the last compile.
	 */
	private int m_flags;
	/**
	 * The compiled pattern, null until compiled.
	 */
	private Pattern m_pattern;

	/**
	 * Creates an uncompiled expression; the pattern is copied.
	 */
	public RegularExpression(final CharSequence pattern) {
		assert pattern != null : "RegularExpression::RegularExpression(): pattern is null.";
		// Copied, so later changes to a mutable sequence such as a StringBuilder do not reach the
		// expression.
		m_literalForm = new CharString(pattern.toString());
	}

	/**
	 * Compiles with the default flags (16, case-sensitive).
	 */
	public final void compile() throws CompileException {
		// 16 is the case-sensitive flag bit.
		compile(16);
	}

	/**
	 * Compiles with the flag bits.
	 *
	 * @throws CompileException if the pattern is not a valid regular expression.
	 */
	public final void compile(final int flags) throws CompileException {
		final String source = m_literalForm.toString();
		// Bits 1 and 8 have no Java flag below; only the translator sees them.
		final String translated = Translator.translate(source, flags);
		int javaFlags = 0;
		if ((flags & 4) != 0) {
			// CASE_INSENSITIVE alone folds only US-ASCII; UNICODE_CASE extends it to all of
			// Unicode.
			javaFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		if ((flags & 2) != 0) {
			// UNIX_LINES makes only "\n" a line end for ^, $ and '.'.
			javaFlags |= Pattern.MULTILINE | Pattern.UNIX_LINES;
		}
		try {
			m_pattern = Pattern.compile(translated, javaFlags);
		} catch (PatternSyntaxException e) {
			// The position is always reported as 0, because Java's index refers to the translated
			// pattern.
			throw new CompileException(e.getDescription(), source, 0);
		}
		// Set only after success, so a failed recompile keeps the previous pattern and flags.
		m_flags = flags;
	}

	/**
	 * Returns true once compiled.
	 */
	public final boolean isCompiled() {
		return m_pattern != null;
	}

	/**
	 * Returns the flag bits it was compiled with.
	 */
	public final int getFlags() {
		return m_flags;
	}

	/**
	 * Returns the pattern as written.
	 */
	public final CharArrayReference getLiteralForm() {
		return m_literalForm;
	}

	/**
	 * Returns true when the whole input matches.
	 */
	public final boolean match(final CharSequence input) {
		assert isCompiled() : "RegularExpression::match(): not compiled.";
		// matches() requires the whole input to match, while find() below accepts any part.
		return m_pattern.matcher(input).matches();
	}

	/**
	 * Returns true when some part of the input matches.
	 */
	public final boolean matchSubString(final CharSequence input) {
		assert isCompiled() : "RegularExpression::matchSubString(): not compiled.";
		return m_pattern.matcher(input).find();
	}

	/**
	 * Searches input[start, end) for the first match and records it in the state.
	 *
	 * @return true when a match was found.
	 */
	public final boolean matchSubString(final RegularMatchState state, final CharSequence input, final int start, final int end) {
		assert isCompiled() : "RegularExpression::matchSubString(): not compiled.";
		// The bounds and the recording of the match are left to the state.
		return state.find(m_pattern, input, start, end);
	}

	/**
	 * Returns the pattern as written.
	 */
	public String toString() {
		return m_literalForm.toString();
	}
}
