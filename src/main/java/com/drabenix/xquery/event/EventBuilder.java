/*
 * Builds event data objects from plain arguments and converts the network-layer severity enum and
 * an origin name into the event's own types. createEvent stamps the current time, wraps each
 * key/value pair as a named param under one Params holder, and uses getSeverity and getOrigin for
 * the two conversions.
 */
package com.drabenix.xquery.event;

import com.drabenix.util.Pair;
import com.drabenix.util.net.Severity;
import com.drabenix.xquery.event.dataobjects.Event;
import com.drabenix.xquery.event.dataobjects.Param;
import com.drabenix.xquery.event.dataobjects.Params;
import com.drabenix.xquery.event.dataobjects.types.Origin;

public class EventBuilder {
	public static Event createEvent(Severity severity, String type, String origin, String user, String source, String message, Pair<String, String>... params) {
		Event event = new Event();
		event.setSeverity(getSeverity(severity));
		event.setType(type);
		event.setTime(System.currentTimeMillis());
		event.setOrigin(getOrigin(origin));
		event.setSource(source);
		event.setMessage(message);
		Params eventParams = new Params();
		// A call with no pairs still attaches an empty Params holder rather than none.
		for (Pair<String, String> keyPair : params) {
			Param param = new Param();
			param.setName(keyPair.getKey());
			param.setValue(keyPair.getValue());
			eventParams.addParam(param);
		}
		event.setParams(eventParams);
		return event;
	}

	/**
	 * Any constant not listed in the switch falls through to ERROR.
	 */
	public static com.drabenix.xquery.event.dataobjects.types.Severity getSeverity(Severity severity) {
		switch (severity) {
		case CRITICAL: return com.drabenix.xquery.event.dataobjects.types.Severity.FATAL;
		case ERROR: return com.drabenix.xquery.event.dataobjects.types.Severity.ERROR;
		case INFORMATIONAL: return com.drabenix.xquery.event.dataobjects.types.Severity.INFO;
		case WARNING: return com.drabenix.xquery.event.dataobjects.types.Severity.WARN;
		}
		return com.drabenix.xquery.event.dataobjects.types.Severity.ERROR;
	}

	public static Origin getOrigin(String originString) {
		try {
			// Only exact constant names match, so an unrecognised name such as "remote" falls back
			// to NETWORK.
			return Origin.valueOf(originString);
		}
		catch(IllegalArgumentException e) {
			return Origin.NETWORK;
		}
	}
}
