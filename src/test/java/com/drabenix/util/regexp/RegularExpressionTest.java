/*
 * Compiles patterns with CharString sources and runs the two helper loops that mimic how the
 * engine replaces and tokenizes. The tests cover whole-input and substring matching, each flag,
 * schema-only syntax, group references and compile errors.
 */
package com.drabenix.util.regexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharString;
import com.drabenix.util.regexp.compile.CompileException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * fn:matches, fn:replace and fn:tokenize as the engine drives them (flag bits s=1, m=2, i=4, x=8,
 * 16 always set), XML Schema syntax, and the errors of invalid patterns.
 */
class RegularExpressionTest {

	/**
	 * compile must run before any match. Flags stays at 16 plus any of the flag bits named in the
	 * class comment.
	 */
	private static RegularExpression compile(final String pattern, final int flags) throws CompileException {
		final RegularExpression re = new RegularExpression(new CharString(pattern));
		re.compile(flags);
		return re;
	}

	/**
	 * Runs the loop of RegExp.replace with literal text and group references ($n as Integer).
	 */
	private static String replace(final String input, final RegularExpression re, final Object... parts) {
		// Strings become static text copied as is, and Integers become references to that group of
		// the current match.
		final ReplacementPattern pattern = new ReplacementPattern();
		for (final Object part : parts) {
			if (part instanceof Integer) {
				pattern.addDynamic((Integer) part);
			} else {
				pattern.addStatic(new CharString((String) part), 0, ((String) part).length());
			}
		}
		final RegularMatchState state = new RegularMatchState();
		// Binding the pattern to the match state lets replace() read the groups of each match as
		// the loop finds them.
		pattern.target(state);
		int pos = 0;
		// pos < length stops the loop at the end of input, so an empty input performs no
		// replacement and gives "".
		while (pos < input.length() && re.matchSubString(state, input, pos, input.length())) {
			// Copies the unmatched text between the previous match's end and this match's start.
			// For "abracadabra" with a(.) this yields [b], r, [c], [d], [b], and "ra" stays after
			// the last match.
			pattern.append(input, pos, state.getStartIndex() - pos);
			pattern.replace();
			pos = state.getEndIndex();
		}
		return pattern.construct().toString();
	}

	/**
	 * Runs the loop of TokenizeSequence.
	 */
	private static List<String> tokenize(final String input, final RegularExpression re) {
		final List<String> tokens = new ArrayList<String>();
		final RegularMatchState state = new RegularMatchState();
		int offset = 0;
		// Each match ends a token at its start, and the next token begins at its end.
		while (offset < input.length() && re.matchSubString(state, input, offset, input.length())) {
			tokens.add(input.substring(offset, state.getStartIndex()));
			offset = state.getEndIndex();
		}
		// The remainder after the last match is always added, so a trailing separator gives a
		// final empty token.
		tokens.add(input.substring(offset));
		return tokens;
	}

	@Test
	void matchesFindsSubstringsAndMatchTheWholeInput() throws CompileException {
		final RegularExpression re = compile("b+", 16);
		// matchSubString succeeds on any match inside the input, while match needs the whole
		// input, so "b+" fails against "abba".
		assertTrue(re.matchSubString("abba"));
		assertFalse(re.match("abba"));
		assertTrue(compile("a.*\\.xml", 16).match("a1.xml"));
		assertTrue(compile("x*", 16).match(""));
		assertEquals("b+", re.getLiteralForm().toString());
		assertEquals(16, re.getFlags());
	}

	@Test
	void eachFlag() throws CompileException {
		// Without flag 1, '.' does not match the newline.
		assertFalse(compile("a.b", 16).matchSubString("a\nb"));
		assertTrue(compile("a.b", 16 | 1).matchSubString("a\nb"));
		// Without flag 2, ^ and $ anchor only at the ends of the whole input.
		assertFalse(compile("^b$", 16).matchSubString("a\nb\nc"));
		assertTrue(compile("^b$", 16 | 2).matchSubString("a\nb\nc"));
		assertFalse(compile("ABC", 16).matchSubString("xabcx"));
		assertTrue(compile("ABC", 16 | 4).matchSubString("xabcx"));
		// Flag 8 drops whitespace in the pattern, but not inside a character class, as the next
		// line shows.
		assertTrue(compile("a b\tc", 16 | 8).match("abc"));
		assertTrue(compile("[ ]", 16 | 8).match(" "));
	}

	@Test
	void schemaSyntax() throws CompileException {
		// Class subtraction removes the vowels, so "bad" fails on its 'a'.
		assertTrue(compile("[a-z-[aeiou]]+", 16).match("bcd"));
		assertFalse(compile("[a-z-[aeiou]]+", 16).match("bad"));
		assertTrue(compile("\\i\\c*", 16).match("_x-1"));
		assertTrue(compile("\\p{Lu}\\d\\s\\w", 16).match("A1 z"));
		assertTrue(compile("\\p{IsBasicLatin}+", 16).match("abc"));
		assertTrue(compile("(a)\\1", 16).match("aa"));
		// $ does not match before a trailing newline.
		assertFalse(compile("^a$", 16).matchSubString("a\n"));
	}

	@Test
	void replaceWithGroupReferences() throws CompileException {
		assertEquals("[b]r[c][d][b]ra", replace("abracadabra", compile("a(.)", 16), "[", 1, "]"));
		// Group 0 is the whole match, so each letter is wrapped.
		assertEquals("<a><b>", replace("ab", compile("[a-z]", 16), "<", 0, ">"));
		assertEquals("a-b", replace("a-b", compile("x(y)?", 16), 1));
		// 20 is 16 | 4, so case-insensitive matching replaces both A and a.
		assertEquals("xAyxayxAy", replace("AaA", compile("a", 20), "x", 0, "y"));
		assertEquals("", replace("", compile("a", 16), "x"));
	}

	@Test
	void tokenizeSplitsAroundMatches() throws CompileException {
		// ",\s*" eats the space after the first comma, and the trailing comma leaves an empty last
		// token.
		assertEquals(List.of("a", "b", ""), tokenize("a, b,", compile(",\\s*", 16)));
		assertEquals(List.of("a", "b"), tokenize("aXb", compile("x", 16 | 4)));
	}

	@Test
	void invalidPatternsAreRejectedWithThePosition() {
		for (final String pattern : new String[] { "(ab", "ab)", "a**", "*a", "[]", "[a-b-c]", "\\q", "a{2,1}",
				"(?:a)", "\\1(a)", "[b-a]", "}", "\\p{Xx}", "a*+" }) {
			assertThrows(CompileException.class, () -> compile(pattern, 16), pattern);
		}
		final CompileException e = assertThrows(CompileException.class, () -> compile("ab)", 16));
		// The annotated form puts >>> just before the character where compiling failed, here the
		// unmatched ')'.
		assertTrue(e.getAnnotatedForm().endsWith("ab>>>)"));
	}
}
