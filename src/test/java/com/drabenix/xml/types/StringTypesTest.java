/*
 * Checks the string-derived, name, QName, boolean, binary and URI types, and the factory that
 * builds a value from a type id. Lexical forms go through the valid helper, which attaches and
 * then validates.
 */
package com.drabenix.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import org.junit.jupiter.api.Test;

class StringTypesTest
{
	private static boolean valid(TypedValue value, String lexical)
	{
		value.attach(lexical);
		return value.validate();
	}

	@Test
	void derivedStringsApplyWhitespaceAndNameRules() throws TLException
	{
		XSToken token = new XSToken();
		// Each run of spaces and tabs collapses to one space, and the ends are trimmed. NCName
		// refuses the colon that Name allows. "languages" is longer than a language subtag may be.
		token.castFrom(new XSString("  a \t b "));
		assertEquals("a b", token.asString());
		assertTrue(valid(new XSNCName(), "_a-1"));
		assertFalse(valid(new XSNCName(), "a:b"));
		assertTrue(valid(new XSName(), "a:b"));
		assertTrue(valid(new XSLanguage(), "en-US"));
		assertFalse(valid(new XSLanguage(), "languages-x"));
		assertFalse(valid(new XSNMTokens(), "a b&"));
		XSIdRefs list = new XSIdRefs();
		list.attach(" a  b ");
		assertEquals(2, list.getItemCount());
		assertEquals(30, list.getItemAt(1).getTypeId());
	}

	@Test
	void qualifiedNamesSplitTheLexicalForm()
	{
		XSQName name = new XSQName("p:local");
		name.setNamespaceURI("urn:x");
		assertEquals("p", name.getPrefix().toString());
		assertEquals("local", name.getLocalName().toString());
		// Clearing the prefix leaves toString with the local name alone but keeps the namespace
		// URI; a second colon fails validation.
		name.setPrefix(null);
		assertEquals("local", name.toString());
		assertEquals("urn:x", name.getNamespaceURI().toString());
		assertNull(new XSQName("local").getPrefix());
		assertFalse(valid(new XSQName(), "a:b:c"));
	}

	@Test
	void booleansAndBinariesCast() throws TLException
	{
		XSBoolean bool = new XSBoolean();
		// An empty untypedAtomic gives an empty boolean rather than an error. Boolean lexical
		// forms are case sensitive, and hex canonical form is upper case.
		bool.castFrom(new XSUntypedAtomic());
		assertTrue(bool.isEmpty());
		bool.castFrom(new XSString(" 1 "));
		assertTrue(bool.getBooleanValue());
		assertEquals("true", bool.canonicalize().toString());
		assertFalse(valid(new XSBoolean(), "TRUE"));
		XSHexBinary hex = new XSHexBinary();
		hex.attach("0fa1");
		assertEquals("0FA1", hex.canonicalize().toString());
		XSBase64Binary base64 = new XSBase64Binary();
		base64.castFrom(hex);
		assertEquals("D6E=", base64.toString());
	}

	@Test
	void stringsCompareByCodePointsOnly() throws TLException
	{
		assertTrue(new XSString("abc").compare(new XSString("abd")) < 0);
		XSAnyURI uri = new XSAnyURI();
		uri.attach("http://a");
		assertEquals(0, new XSString("http://a").compare(uri));
		assertThrows(TLException.class, () -> new XSString("1").compare(new XSInteger(1)));
		assertFalse(XSAnyURI.validate(new XSString("a%zz")));
	}

	@Test
	void factoryCreatesTheTypeOfEachId()
	{
		// Id 0 is skipped. Each later id with a null name must give no value, and every other id a
		// value reporting that same id.
		for (int id = 1; id < com.drabenix.util.xml.DataTypes.NAMES.length; id++)
		{
			TypedValue value = TypedValueFactory.typedValueFor(id);
			assertEquals(com.drabenix.util.xml.DataTypes.NAMES[id] == null, value == null);
			if (value != null)
				assertEquals(id, value.getTypeId());
		}
	}
}
