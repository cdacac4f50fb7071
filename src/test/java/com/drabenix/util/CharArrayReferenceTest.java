/*
 * Exercises CharString, a CharArraySequence over a slice and UnsyncStringBuffer side by side,
 * along with the whitespace-normalizing sequence and the Strings helpers. Each test builds its
 * values from literals, so every expected result can be traced by hand.
 */
package com.drabenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules callers rest on: equal text is equal and hashes alike whatever the implementation
 * (map keys mix them), comparison by character code, sub-sequences share the array.
 */
class CharArrayReferenceTest {

	@Test
	void equalTextIsEqualAndHashesAlikeAcrossImplementations() {
		final char[] array = "xxabcxx".toCharArray();
		final CharArrayReference a = new CharString("abc");
		// Offset 2 and length 3 select "abc" out of "xxabcxx", the same text as a.
		final CharArrayReference b = new CharArraySequence(array, 2, 3);
		final UnsyncStringBuffer c = new UnsyncStringBuffer().append("ab").append('c');
		assertEquals(a, b);
		assertEquals(b, c);
		assertEquals(a.hashCode(), b.hashCode());
		// The buffer hashes exactly as the String "abc" does.
		assertEquals("abc".hashCode(), c.hashCode());
		final Map<CharArrayReference, String> map = new HashMap<CharArrayReference, String>();
		map.put(a, "found");
		// Lookup with b finds the entry stored under a, which works only if equals and hashCode
		// agree across the two types.
		assertEquals("found", map.get(b));
		assertFalse(a.equals(new CharString("abd")));
	}

	@Test
	void comparesByCharacterCodeWithPrefixFirst() {
		assertTrue(new CharString("abc").compareTo(new CharString("abd")) < 0);
		// "ab" is a prefix of "abc", so the shorter text sorts first.
		assertTrue(new CharString("ab").compareTo("abc") < 0);
		// The first differing character decides: 'b' exceeds 'a' whatever the lengths.
		assertTrue(new CharString("b").compareTo("abc") > 0);
		assertEquals(0, new CharString("abc").compareTo(new UnsyncStringBuffer("abc")));
	}

	@Test
	void subSequencesShareTheArrayAndCountFromTheSpan() {
		// Characters 6 to 10 of "hello world"; the end index 11 is exclusive.
		final CharArrayReference s = new CharString("hello world").getSubSequence(6, 11);
		assertEquals("world", s.toString());
		// The offset is the position in the shared array, not zero, which shows the characters
		// were not copied.
		assertEquals(6, s.getOffset());
		// Indices count from the start of the span, so 1 to 4 within "world" gives "orl".
		assertEquals("orl", s.getSubSequence(1, 4).toString());
		assertEquals(2, s.indexOf('r'));
		assertEquals(-1, s.indexOf('h'));
		// copy(false) returns the same object rather than a new one.
		assertSame(s, s.copy(false));
	}

	@Test
	void aForcedCopyOwnsItsCharacters() {
		final char[] chars = "abc".toCharArray();
		final CharArrayReference copy = new CharArraySequence(chars, 1, 2).copy(true);
		// Changing the source after the copy must not show in it, because copy(true) gave it its
		// own characters.
		chars[1] = 'x';
		assertEquals("bc", copy.toString());
	}

	@Test
	void normalizedCompareTreatsWhitespaceRunsAsOneSpace() {
		final NormalizedCompareCharArraySequence key = new NormalizedCompareCharArraySequence("declare function");
		// The space, newline and tab collapse to one space, so this equals the key.
		final NormalizedCompareCharArraySequence text = new NormalizedCompareCharArraySequence("declare \n\tfunction".toCharArray());
		assertEquals(key, text);
		assertEquals(key.hashCode(), text.hashCode());
		// No whitespace at all is not the same as one space.
		assertFalse(key.equals(new NormalizedCompareCharArraySequence("declarefunction")));
	}

	@Test
	void stringsTrimNormalizeAndMatchSubsequences() {
		assertEquals("a b c", Strings.normalize(new CharString("  a \t b\n\nc ")).toString());
		assertEquals("x", Strings.trim(new CharString(" x ")).toString());
		assertTrue(Strings.equalsSubsequence("create-uuid", 0, 6, "create"));
		// An end index past the text's length gives false rather than an exception.
		assertFalse(Strings.equalsSubsequence("md", 0, 3, "md5"));
		assertTrue(Strings.equalsSubsequenceIgnoreCase(new CharString("x CREATE"), 2, "create"));
		// A null reference counts as length zero.
		assertEquals(0, Strings.lengthOf(null));
	}
}
