/*
 * Base for runtime exceptions that report a limit violation as a TLException.
 */
package com.drabenix.xquery.framework.constraint;

import com.drabenix.error.TLException;

/**
 * Top-level constraint exception.
 */
public abstract class Constraint extends RuntimeException {
	
	public abstract TLException getError ();
}
