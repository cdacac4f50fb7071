/*
 * A shared Queriable with no state whose loads and targeting yield an empty sequence instead of
 * the null the base class returns, so callers can read it like any other source.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * An empty {@link Queriable} object.
 */
public class EmptyQueriable extends AbstractQueriable {
	/**
	 * Eagerly created singleton; the private constructor makes getInstance the only way to obtain
	 * it.
	 */
	private final static EmptyQueriable INSTANCE = new EmptyQueriable();
	
	private EmptyQueriable() { }
	
	public static EmptyQueriable getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns CharArrayReference.NULL_REFERENCE instead of Java null, unlike the base class.
	 */
	public CharArrayReference getURI() {
		return CharArrayReference.NULL_REFERENCE;
	}
	
	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException {
		return EmptySequence.getInstance();
	}
	
	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException {
		return EmptySequence.getInstance();
	}
	
	public InputSequence targetDocument(QueryRuntime runtime, InputSequence seq, CharArrayReference addr, QueryTargetOptions options) throws TLException {
		return EmptySequence.getInstance();
	}
}
