/*
 * Checks how an exception builds its text: the code comes from the factory method, and the message
 * is a template filled with the arguments in order. The coded form puts the code in brackets
 * before the plain message.
 */
package com.drabenix.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.xq.CompilationErrorsException;

import org.junit.jupiter.api.Test;

/**
 * The rule callers rest on: how an exception fills its message from its code and arguments.
 */
class TLExceptionTest {

	@Test
	void messageIsFilledFromCodeAndArguments() {
		final XQueryUpdateException e = XQueryUpdateException.updateAttributeAlreadyPresent("a", "e", "d");
		assertEquals("xq-update-00005", e.getCode());
		assertEquals("Failed to insert the attribute [a] into an element [e] of document [d] because it has the same name as an attribute already found in that element.", e.getMessage());
		// With a null first argument and false, the result is the plain message with the bracketed
		// code and a " - " separator in front.
		assertEquals("[xq-update-00005] - " + e.getMessage(), e.getMessage(null, false));
		// An explicit locale string still yields the same English text, here for a different
		// exception type.
		assertEquals("Errors were encountered during compilation of the module in the namespace [urn:m].",
				new CompilationErrorsException("urn:m").getMessage("en_us"));
		// The exception reports itself as throwable and returns itself as its own TL exception.
		assertTrue(e.isThrowable());
		assertSame(e, e.getTLException());
	}
}
