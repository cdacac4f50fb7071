package com.drabenix.util;

/**
 * A request to stop running work, handed to each {@link ExecutionUnit} of a cancelled
 * {@link ExecutionStack}. The unit calls {@link #doCancelRequest()} at its next check, which
 * throws {@link AbortException} to unwind the work.
 */
public class CancellationRequest {
	/**
	 * Carries out the request: throws an AbortException.
	 */
	public void doCancelRequest() {
		// This always throws. AbortException is unchecked, so it passes through code that declares
		// no exceptions.
		throw new AbortException();
	}

	/**
	 * Thrown when running work is aborted by a cancellation request.
	 */
	public static class AbortException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public AbortException() {
			super("Execution cancelled.");
		}
	}
}
