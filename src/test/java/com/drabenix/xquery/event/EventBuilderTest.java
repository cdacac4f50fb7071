package com.drabenix.xquery.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.drabenix.util.Pair;
import com.drabenix.util.net.Severity;
import com.drabenix.xquery.event.dataobjects.Event;
import com.drabenix.xquery.event.dataobjects.Param;

import org.junit.jupiter.api.Test;

class EventBuilderTest {

	@Test
	void cloneCopiesTheEventWithItsParamsInOrder() {
		final Event event = EventBuilder.createEvent(Severity.WARNING, "net", "NETWORK", "user", "src", "message",
			new Pair<String, String>("host", "example.org"), new Pair<String, String>("port", "80"));

		final Event copy = (Event) event.clone();

		assertNotSame(event, copy);
		assertEquals("message", copy.getMessage());
		assertEquals(event.getSeverity(), copy.getSeverity());
		final Param[] params = copy.getParams().getParam();
		assertEquals(2, params.length);
		assertEquals("host", params[0].getName());
		assertEquals("example.org", params[0].getValue());
		assertEquals("port", params[1].getName());
	}
}
