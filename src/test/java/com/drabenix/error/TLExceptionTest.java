package com.drabenix.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.xq.CompilationErrorsException;

import org.junit.jupiter.api.Test;

/**
 * The rules callers rest on: how LocaleMessages finds a locale's message, how an exception fills
 * its message from its code and arguments, and what wrapping keeps.
 */
class TLExceptionTest {

	@Test
	void localeMessagesFallBackToLanguageThenDefault() {
		final LocaleMessages messages = new LocaleMessages("c-1", true, false);
		messages.addMessage("en_us", "us [{0}]");
		messages.addMessage("fr", "fr [{0}]");
		assertEquals("us [{0}]", messages.getMessage("en_US"));
		assertEquals("fr [{0}]", messages.getMessage("fr_ca"));
		assertEquals("us [{0}]", messages.getMessage("de_de"));
		assertEquals("us [{0}]", messages.getMessage(null));
		assertTrue(messages.isInternationalizable());
		assertEquals(false, messages.isUserFacing());
	}

	@Test
	void messageIsFilledFromCodeAndArguments() {
		final XQueryUpdateException e = XQueryUpdateException.updateAttributeAlreadyPresent("a", "e", "d");
		assertEquals("xq-update-00005", e.getCode());
		assertEquals("Failed to insert the attribute [a] into an element [e] of document [d] because it has the same name as an attribute already found in that element.", e.getMessage());
		assertEquals("[xq-update-00005] - " + e.getMessage(), e.getMessage(null, false));
		assertEquals("Errors were encountered during compilation of the module in the namespace [urn:m].",
				new CompilationErrorsException("urn:m").getMessage("en_us"));
		assertTrue(e.isThrowable());
		assertSame(e, e.getTLException());
	}

	@Test
	void externalCodeIsTheXQueryCodeElseTheInternalOne() {
		assertEquals("XPTY0004", new XqException("xq-1", "XPTY0004").getExternalCode());
		assertEquals("xq-1", new XqException("xq-1", null).getExternalCode());
	}

	@Test
	void wrappingKeepsCodeAndUnwraps() {
		final XqException cause = new XqException("xq-2", "XQST0001");
		final TLException wrapped = new TLException(cause);
		assertEquals("xq-2", wrapped.getCode());
		assertEquals("XQST0001", wrapped.getXQueryCode());
		assertSame(cause, new TLIOException(cause).getTLException());
		assertSame(cause, new TLRuntimeException(cause).getTLException());
		assertEquals("boom", new TLException(new IllegalStateException("boom")).getMessage());
		assertNull(new TLException("code-only").getUnformatedMessage("en_us"));
	}
}
