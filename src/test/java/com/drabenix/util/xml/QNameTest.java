/*
 * Checks QName equality, wildcard matching, lexical and Clark forms, and interning in QNameTable.
 */
package com.drabenix.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;

import org.junit.jupiter.api.Test;

/**
 * The rules callers rest on: names are equal and hash alike by URI and local name only (no
 * namespace = null or ""), wildcards match part by part, and a table interns one name per
 * URI and local name with ids from 1.
 */
class QNameTest {

	@Test
	void equalityAndHashingByUriAndLocalNameOnly() {
		final QName plain = new QName("urn:a", "x");
		// Interned through a table, so unlike the plain name it gets a positive id.
		final QName interned = new QNameTable().get(new CharString("urn:a"), new CharString("x"));
		assertEquals(plain, interned);
		assertEquals(plain.hashCode(), interned.hashCode());
		// The ids differ in sign, yet the names are equal, so the id takes no part in equality or
		// hashing.
		assertTrue(plain.getUniqueId() < 0 && interned.getUniqueId() > 0);
		assertEquals(new QName(null, "x"), new QName("", "x"));
		assertFalse(plain.equals(new QName(null, "x")));
		assertFalse(plain.equals(new QName("urn:a", "y")));
		assertTrue(plain.equals("urn:a", "x"));
		// Clark form is {uri}local, and a name with no namespace prints its local name alone.
		assertEquals("{urn:a}x", plain.getClarkForm().toString());
		assertEquals("x", new QName(null, "x").getClarkForm().toString());
	}

	@Test
	void wildcardsMatchPartByPart() {
		final QName name = new QName("urn:a", "x");
		assertTrue(QName.ANY.matches(name));
		assertTrue(new QName("*", "x").matches(name));
		assertTrue(new QName("urn:a", "*").matches(name));
		assertFalse(new QName("urn:b", "*").matches(name));
		// matches is not symmetric: a concrete name does not match a wildcard pattern.
		assertFalse(name.matches(new QName("urn:a", "*")));
	}

	@Test
	void lexicalFormUsesTheResolvedPrefix() {
		// The resolver returns "" when a default prefix is allowed and "p" otherwise, so the
		// lexical form gets no colon in the first case.
		final ReverseNamespaceResolver resolver = (uri, allowDefault) -> new CharString(allowDefault ? "" : "p");
		assertEquals("p:x", new QName("urn:a", "x").getLexicalFormat(resolver, false).toString());
		assertEquals("x", new QName("urn:a", "x").getLexicalFormat(resolver, true).toString());
	}

	@Test
	void tableInternsOneNamePerUriAndLocalName() {
		final QNameTable table = new QNameTable();
		// A single buffer backs both the URI and the local name, and the buffer is then changed.
		final char[] buffer = "urn:ax".toCharArray();
		final QName first = table.get(new CharArraySequence(buffer, 0, 5), new CharArraySequence(buffer, 5, 1));
		buffer[5] = 'y';
		// The local name still reads "x" after the buffer changed, so the table keeps its own
		// chars and not the caller's buffer.
		assertEquals("x", first.getLocalName().toString());
		assertSame(first, table.get("urn:a", "x"));
		// add of an equal name returns the entry already interned.
		assertSame(first, table.add(new QName("urn:a", "x")));
		final QName second = table.get(null, "x");
		assertEquals(1, first.getUniqueId());
		// Ids count up from 1 in the order names are first interned.
		assertEquals(2, second.getUniqueId());
		assertSame(second, table.get(2));
		assertEquals(2, table.getSize());
		assertNull(table.find(new QName("urn:a", "z")));
		assertFalse(table.contains(new QName("urn:a", "z")));
		assertSame(first, table.iterator().next());
	}
}
