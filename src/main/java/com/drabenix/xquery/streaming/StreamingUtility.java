package com.drabenix.xquery.streaming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;

public final class StreamingUtility {
	/**
	 * Should never instantiate this class
	 */
	private StreamingUtility() {
	}

	/**
	 * Utility method for obtaining protocol handler from internal context of an <code>XQueryEngine</code>
	 * from which a given <code>QueryRuntime</code> was created
	 * @param queryRuntime query runtime object
	 * @param protocol protocol for the <code>ProtocolHandler</code>
	 * @return the <code>ProtocolHandler</code> for the specified protocol
	 */
	public static ProtocolHandler getProtocolHandler(
		QueryRuntime queryRuntime, CharArrayReference protocol) {
			// Goes through the engine and its internal context; none of these links is
			// null-checked here.
			return queryRuntime.getXQueryEngine().getInternalContext().getProtocolHandler(protocol);
	}
}
