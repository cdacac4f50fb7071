package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;

/**
 * Receives reports of the optimizations applied to, or blocked on, the expressions of a query.
 * The code is the category of the optimization; isOfInterest lets callers skip building reports.
 */
public interface OptimizationRecord {

	/**
	 * Lets a caller skip building the expression text and reason for codes the record ignores.
	 */
	boolean isOfInterest(int code);

	void onOptimization(String optimization, CharSequence expression, int code, Object reason) throws TLException;

	void onBlockedOptimization(String optimization, CharSequence expression, int code, Object reason, Object blocker) throws TLException;

}
