package com.drabenix.util.regexp;

import com.drabenix.util.regexp.compile.CompileException;

import java.util.BitSet;

/**
 * Translates a regular expression of XQuery 1.0 F&amp;O (XML Schema regular expressions plus ^, $,
 * reluctant quantifiers and back-references) to java.util.regex syntax, rejecting what that
 * syntax does not allow. The flag bits are those of {@link RegularExpression#compile(int)}.
 */
final class Translator {
	/**
	 * XML name start characters (\i), as the body of a Java character class.
	 */
	private static final String NAME_START = ":A-Z_a-z\\x{C0}-\\x{D6}\\x{D8}-\\x{F6}\\x{F8}-\\x{2FF}\\x{370}-\\x{37D}"
			+ "\\x{37F}-\\x{1FFF}\\x{200C}-\\x{200D}\\x{2070}-\\x{218F}\\x{2C00}-\\x{2FEF}\\x{3001}-\\x{D7FF}"
			+ "\\x{F900}-\\x{FDCF}\\x{FDF0}-\\x{FFFD}\\x{10000}-\\x{EFFFF}";
	/**
	 * XML name characters (\c), as the body of a Java character class.
	 */
	private static final String NAME_CHAR = NAME_START + "\\-.0-9\\x{B7}\\x{300}-\\x{36F}\\x{203F}-\\x{2040}";
	/**
	 * The Unicode general categories \p{..} accepts.
	 */
	private static final String CATEGORIES = " L Lu Ll Lt Lm Lo M Mn Mc Me N Nd Nl No P Pc Pd Ps Pe Pi Pf Po Z Zs Zl Zp"
			+ " S Sm Sc Sk So C Cc Cf Co Cn ";

	/**
	 * The pattern (without white space under the x flag).
	 */
	private final String m_source;
	/**
	 * The code points of m_source.
	 */
	private final int[] m_chars;
	/**
	 * The index of the next code point.
	 */
	private int m_pos;
	/**
	 * Whether '.' also matches line ends (flag s).
	 */
	private final boolean m_dotAll;
	/**
	 * Whether ^ and $ match at line ends (flag m).
	 */
	private final boolean m_multiLine;
	/**
	 * The number of groups opened so far.
	 */
	private int m_groups;
	/**
	 * The groups closed so far (the ones a back-reference may name).
	 */
	private final BitSet m_closed = new BitSet();

	private Translator(final String source, final int flags) {
		m_source = source;
		// Positions count code points, so a supplementary character is one step of m_pos.
		m_chars = source.codePoints().toArray();
		m_dotAll = (flags & 1) != 0;
		m_multiLine = (flags & 2) != 0;
	}

	/**
	 * Returns the Java form of the pattern.
	 *
	 * @throws CompileException if the pattern is not a valid XQuery regular expression.
	 */
	static String translate(final String pattern, final int flags) throws CompileException {
		// White space is stripped first, so error offsets refer to the stripped pattern.
		final Translator translator = new Translator((flags & 8) != 0 ? stripWhiteSpace(pattern) : pattern, flags);
		final StringBuilder out = new StringBuilder();
		translator.regExp(out);
		// regExp() returns at a ')' that closes no group; anything left over starts with such a
		// ')'.
		if (translator.m_pos < translator.m_chars.length) {
			throw translator.error("unbalanced ')'");
		}
		return out.toString();
	}

	/**
	 * Removes tab, newline, carriage return and space outside character class expressions (flag x).
	 */
	private static String stripWhiteSpace(final String pattern) {
		final StringBuilder out = new StringBuilder(pattern.length());
		int depth = 0;
		for (int i = 0, n = pattern.length(); i < n; i++) {
			final char c = pattern.charAt(i);
			// An escaped character is copied with its backslash, so "\ " keeps its space. A
			// trailing backslash stays for the parser to reject.
			if (c == '\\' && i + 1 < n) {
				out.append(c).append(pattern.charAt(++i));
				continue;
			}
			// Depth counts nested brackets, so white space inside a subtraction such as [a-z-[ ]]
			// is kept.
			if (c == '[') {
				depth++;
			} else if (c == ']' && depth > 0) {
				depth--;
			} else if (depth == 0 && (c == ' ' || c == '\t' || c == '\n' || c == '\r')) {
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	private int peek(final int ahead) {
		return m_pos + ahead < m_chars.length ? m_chars[m_pos + ahead] : -1;
	}

	private CompileException error(final String reason) {
		// m_pos counts code points, but the exception takes a char offset, clamped to the end.
		return new CompileException(reason, m_source, m_source.offsetByCodePoints(0, Math.min(m_pos, m_chars.length)));
	}

	/**
	 * regExp ::= branch ('|' branch)*
	 */
	private void regExp(final StringBuilder out) throws CompileException {
		branch(out);
		while (peek(0) == '|') {
			m_pos++;
			out.append('|');
			branch(out);
		}
	}

	/**
	 * branch ::= (atom quantifier?)*
	 */
	private void branch(final StringBuilder out) throws CompileException {
		// A branch may be empty, as in "a|" or "()". '|' and ')' are left to the callers.
		for (int c = peek(0); c >= 0 && c != '|' && c != ')'; c = peek(0)) {
			atom(out);
			quantifier(out);
		}
	}

	private void atom(final StringBuilder out) throws CompileException {
		// branch() calls this only while a code point remains.
		final int c = m_chars[m_pos];
		switch (c) {
		case '(':
			m_pos++;
			// Groups are numbered when opened, as in Java, but marked closed only at ')'. A
			// back-reference inside its own group is therefore rejected.
			final int group = ++m_groups;
			out.append('(');
			regExp(out);
			if (peek(0) != ')') {
				throw error("missing ')'");
			}
			m_pos++;
			out.append(')');
			m_closed.set(group);
			break;
		case '[':
			out.append(charClassExpr());
			break;
		case '\\':
			m_pos++;
			final int single = escape(out, false);
			if (single >= 0) {
				literal(out, single);
			}
			break;
		case '.':
			m_pos++;
			// Spelled out because Java's '.' also excludes other line terminators such as U+0085
			// and U+2028.
			out.append(m_dotAll ? "[\\x{0}-\\x{10FFFF}]" : "[^\\n\\r]");
			break;
		case '^':
			m_pos++;
			out.append('^');
			break;
		case '$':
			m_pos++;
			// Without m, $ matches only at the very end. Java's $ would also match before a final
			// line terminator.
			out.append(m_multiLine ? "$" : "\\z");
			break;
		case '?':
		case '*':
		case '+':
		case '{':
			throw error("quantifier without an atom");
		case ']':
		case '}':
			throw error("unescaped '" + (char) c + "'");
		default:
			m_pos++;
			literal(out, c);
		}
	}

	/**
	 * quantifier ::= ([?*+] | '{' n (',' m?)? '}') '?'?
	 */
	private void quantifier(final StringBuilder out) throws CompileException {
		final int c = peek(0);
		if (c == '?' || c == '*' || c == '+') {
			m_pos++;
			out.append((char) c);
		} else if (c == '{') {
			m_pos++;
			// "{,3}" has no minimum and fails here.
			final int min = number();
			if (min < 0) {
				throw error("missing quantity");
			}
			out.append('{').append(min);
			if (peek(0) == ',') {
				m_pos++;
				out.append(',');
				final int max = number();
				if (max >= 0) {
					if (max < min) {
						throw error("quantity maximum below minimum");
					}
					out.append(max);
				}
			}
			if (peek(0) != '}') {
				throw error("missing '}'");
			}
			m_pos++;
			out.append('}');
		} else {
			return;
		}
		if (peek(0) == '?') {
			m_pos++;
			out.append('?');
		}
		// Rejecting a second quantifier also keeps "a*+" from reaching Java as a possessive
		// quantifier.
		final int next = peek(0);
		if (next == '?' || next == '*' || next == '+' || next == '{') {
			throw error("quantifier after a quantifier");
		}
	}

	/**
	 * Reads a decimal number, or returns -1 when there is none.
	 */
	private int number() throws CompileException {
		// -1 means no digit. The value is a long so that "2147483648" is caught before it wraps.
		long value = -1;
		for (int c = peek(0); c >= '0' && c <= '9'; c = peek(0)) {
			value = (value < 0 ? 0 : value * 10) + (c - '0');
			if (value > Integer.MAX_VALUE) {
				throw error("quantity too large");
			}
			m_pos++;
		}
		return (int) value;
	}

	/**
	 * Reads the escape after a backslash. Returns the code point of a single character escape, or
	 * writes a class escape (or, outside a class, a back-reference) to out and returns -1.
	 */
	private int escape(final StringBuilder out, final boolean inClass) throws CompileException {
		final int c = peek(0);
		if (c < 0) {
			throw error("missing escaped character");
		}
		m_pos++;
		switch (c) {
		case 'n':
			return '\n';
		case 'r':
			return '\r';
		case 't':
			return '\t';
		case '\\': case '|': case '.': case '-': case '^': case '?': case '*': case '+':
		case '{': case '}': case '(': case ')': case '[': case ']': case '$':
			return c;
		case 's':
			// XML white space only: space, tab, newline and carriage return. This is narrower than
			// Java's \s.
			out.append("[\\x{20}\\t\\n\\r]");
			return -1;
		case 'S':
			out.append("[^\\x{20}\\t\\n\\r]");
			return -1;
		case 'i':
			out.append('[').append(NAME_START).append(']');
			return -1;
		case 'I':
			out.append("[^").append(NAME_START).append(']');
			return -1;
		case 'c':
			out.append('[').append(NAME_CHAR).append(']');
			return -1;
		case 'C':
			out.append("[^").append(NAME_CHAR).append(']');
			return -1;
		case 'd':
			out.append("\\p{Nd}");
			return -1;
		case 'D':
			out.append("\\P{Nd}");
			return -1;
		case 'w':
			// Everything but punctuation, separators and "other" characters.
			out.append("[^\\p{P}\\p{Z}\\p{C}]");
			return -1;
		case 'W':
			out.append("[\\p{P}\\p{Z}\\p{C}]");
			return -1;
		case 'p':
		case 'P':
			// Block names such as "IsBasicLatin" become Java's "In" form; categories pass
			// unchanged.
			out.append('\\').append((char) c).append('{').append(property()).append('}');
			return -1;
		default:
			if (c >= '1' && c <= '9' && !inClass) {
				backReference(out, c - '0');
				return -1;
			}
			// Steps back so the error offset points at the escaped character.
			m_pos--;
			throw error("invalid escape");
		}
	}

	/**
	 * Reads "{name}" after \p or \P and returns the Java property name.
	 */
	private String property() throws CompileException {
		if (peek(0) != '{') {
			throw error("missing '{'");
		}
		final int start = ++m_pos;
		while (peek(0) >= 0 && peek(0) != '}') {
			m_pos++;
		}
		if (peek(0) != '}') {
			throw error("missing '}'");
		}
		final String name = new String(m_chars, start, m_pos - start);
		m_pos++;
		if (name.startsWith("Is")) {
			try {
				// Used only to validate the name: forName throws IllegalArgumentException for an
				// unknown block.
				Character.UnicodeBlock.forName(name.substring(2));
				return "In" + name.substring(2);
			} catch (IllegalArgumentException e) {
				throw error("unknown block " + name);
			}
		}
		// Padding with spaces makes a fragment such as "u" fail instead of matching inside "Lu".
		if (name.isEmpty() || CATEGORIES.indexOf(" " + name + " ") < 0) {
			throw error("unknown category " + name);
		}
		return name;
	}

	/**
	 * Writes a back-reference to a closed group: the longest digit run naming one.
	 */
	private void backReference(final StringBuilder out, int group) throws CompileException {
		// Digits are taken only while the longer number names a closed group. With three groups
		// closed, "\12" is group 1 followed by a literal '2'.
		for (int c = peek(0); c >= '0' && c <= '9' && m_closed.get(group * 10 + c - '0'); c = peek(0)) {
			group = group * 10 + c - '0';
			m_pos++;
		}
		if (!m_closed.get(group)) {
			throw error("back-reference to a group not closed before it");
		}
		// The non-capturing wrapper keeps a following literal digit from lengthening the reference
		// in Java, as in (?:\1)2.
		out.append("(?:\\").append(group).append(')');
	}

	/**
	 * charClassExpr ::= '[' '^'? (charRange | charClassEsc)+ ('-' charClassExpr)? ']'; returns its
	 * Java form.
	 */
	private String charClassExpr() throws CompileException {
		m_pos++;
		final boolean negated = peek(0) == '^';
		if (negated) {
			m_pos++;
		}
		final StringBuilder items = new StringBuilder();
		boolean empty = true;
		String subtraction = null;
		for (;;) {
			final int c = peek(0);
			if (c < 0) {
				throw error("missing ']'");
			}
			if (c == ']') {
				if (empty) {
					throw error("empty character class");
				}
				m_pos++;
				break;
			}
			// A subtraction "-[...]" must be the last item, directly followed by the outer ']'.
			if (c == '-' && peek(1) == '[') {
				if (empty) {
					throw error("empty character class");
				}
				m_pos++;
				subtraction = charClassExpr();
				if (peek(0) != ']') {
					throw error("subtraction must end the character class");
				}
				m_pos++;
				break;
			}
			// An unescaped '-' is allowed only first or just before ']'.
			if (c == '-' && !empty && peek(1) != ']') {
				throw error("unescaped '-' in a character class");
			}
			if (c == '[') {
				throw error("unescaped '[' in a character class");
			}
			m_pos++;
			empty = false;
			// A class escape is written straight into items and cannot start a range.
			final int from = c == '\\' ? escape(items, true) : c;
			if (from < 0) {
				continue;
			}
			if (c != '-' && peek(0) == '-' && peek(1) != ']' && peek(1) != '[' && peek(1) >= 0) {
				m_pos++;
				int to = peek(0);
				m_pos++;
				if (to == '\\') {
					// The Java form of a class escape is discarded, since a class escape is
					// rejected here anyway.
					to = escape(new StringBuilder(), true);
					if (to < 0) {
						throw error("class escape as range end");
					}
				} else if (to == '-') {
					throw error("unescaped '-' as range end");
				}
				if (to < from) {
					throw error("range end below range start");
				}
				literal(items, from);
				items.append('-');
				literal(items, to);
			} else {
				literal(items, from);
			}
		}
		final String set = (negated ? "[^" : "[") + items + "]";
		// Subtraction maps to intersection with the complement: [a-z-[aeiou]] becomes
		// [[a-z]&&[^[aeiou]]].
		return subtraction == null ? set : "[" + set + "&&[^" + subtraction + "]]";
	}

	/**
	 * Writes a code point as a literal in Java syntax.
	 */
	private static void literal(final StringBuilder out, final int c) {
		// Everything but ASCII letters and digits is written as \x{..}, so no character acts as a
		// Java metacharacter, in or out of a class.
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
			out.append((char) c);
		} else {
			out.append("\\x{").append(Integer.toHexString(c)).append('}');
		}
	}
}
