/*
 * Static entry point that forwards notify and list calls to one pluggable NotificationsSPI
 * implementation. Until initServiceProvider installs a provider, both calls return without doing
 * anything.
 */
package com.drabenix.xquery.event;

import com.drabenix.error.TLException;
import com.drabenix.util.Pair;
import com.drabenix.util.net.Severity;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class Notifications {
	private static NotificationsSPI NOTIFICATIONS_SPI = null;

	public static void notify(Severity severity, String type, String origin, String user, String source, String message, Pair<String, String>... params) {
		// With no provider installed, the notification is dropped silently, not queued.
		if (NOTIFICATIONS_SPI != null) {
			NOTIFICATIONS_SPI.notify(severity, type, origin, user, source, message, params);
		}
	}

	public static void list(QueryRuntime qc, String type, OutputSequence res, Pair<String, Object>... params) throws TLException {
		if (NOTIFICATIONS_SPI != null) {
			NOTIFICATIONS_SPI.list(qc, type, res, params);
		}
	}

	/**
	 * Replaces any earlier provider, and passing null turns forwarding off again.
	 */
	public static void initServiceProvider(NotificationsSPI notificationsSPI)
	{
		NOTIFICATIONS_SPI = notificationsSPI;
	}
}
