package com.drabenix.util;

import java.io.IOException;
import java.io.Writer;

/**
 * A unit of work (a query, a call, a sleep) pushed on an {@link ExecutionStack} while it runs, so
 * that it can be described in stack traces and cancelled from another thread.
 */
public interface ExecutionUnit {
	/**
	 * Returns the element describing this unit in a stack trace.
	 */
	StackTraceElement getStackTraceElement();

	/**
	 * Writes a description of this unit.
	 */
	void describe(Writer writer) throws IOException;

	/**
	 * Asks the unit to stop; the unit calls request.doCancelRequest() at its next check.
	 */
	void cancel(CancellationRequest request);

	/**
	 * Returns true when the unit waits on something outside (a sleep, a user) and is cancelled
	 * at once rather than at its next check.
	 */
	boolean isInteractive();
}
