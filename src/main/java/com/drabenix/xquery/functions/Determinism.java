package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.Static11Exception;

/**
 * Option enumeration to set the determinism of a function.
 */
public enum Determinism
	implements	FunctionOption
{
	/**
	 * Indicates that the function is always deterministic.
	 */
	DETERMINISTIC,
	/**
	 * Indicates that the function is not deterministic.
	 */
	NON_DETERMINISTIC;

	private Determinism(
	)
	{
	}

	/**
	 * @see com.drabenix.xquery.functions.FunctionOption#apply(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.functions.FunctionDescriptor)
	 */
	public void apply(
		QueryRuntime			p_runtime,
		FunctionDescriptor	p_function
	)
		throws TLException
	{
		// Stays true if neither branch runs, so only a refused mark reports an error.
		boolean	okToSet	=	true;
		if	(this == DETERMINISTIC)
		{
			okToSet	=	p_function.markDeterminism(true);
		}
		else	if	(this == NON_DETERMINISTIC)
		{
			okToSet	=	p_function.markDeterminism(false);
		}
		// markDeterminism refuses once determinism has been set, so a repeated determinism option
		// on one function is reported as a static error.
		if	(!okToSet)
		{
			p_runtime.error(Static11Exception.functionOptionRedefined(p_function.getName().toString()));
		}
	}
}
