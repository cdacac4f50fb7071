package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;

/**
 * Interface to be implemented by the function decorator of date functions. Date function
 * decorators are used to generate the base decorated by the date function.
 */
public interface Decorator
{
	/**
	 * Gets the base decorated by the function.
	 * @param p_args The arguments of the function.
	 * @return The base(s) decorated by the function.
	 * @throws TLException If an error occurs.
	 */
	MetaReferenceSet	getBase(
		ArgumentList	p_args
	)
		throws TLException;
}
