/*
 * Shared no-op record: it declares interest in no code and ignores every applied or blocked
 * optimization event.
 */
package com.drabenix.xquery.optimizer.record;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.OptimizationRecord;

public final class DefaultOptimizationRecord implements OptimizationRecord {

	/**
	 * The only instance, since the constructor is private; callers obtain it through getInstance.
	 */
	private static final DefaultOptimizationRecord INSTANCE = new DefaultOptimizationRecord();

	private DefaultOptimizationRecord() {
	}

	public final boolean isOfInterest(final int optimization) {
		return false;
	}

	public final void onOptimization(final String optimization, final CharSequence expression,
		final int code, final Object reason) throws TLException {
	}

	public final void onBlockedOptimization(final String optimization, final CharSequence expression,
		final int code, final Object reason, final Object blocker) throws TLException {
	}
	
	public final static DefaultOptimizationRecord getInstance() {
		return INSTANCE;
	}

}
