package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.Static11Exception;

/**
 * Function option for specifying the access rights of a function.
 */
public enum AccessRights
	implements FunctionOption
{
	/**
	 * Indicates that the function is module-private.
	 */
	PRIVATE,
	/**
	 * Indicates that the function is public.
	 */
	PUBLIC;
	
	
	private AccessRights(
	)
	{
	}
	
	/**
	 * @see com.drabenix.xquery.functions.FunctionOption#apply(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.functions.FunctionDescriptor)
	 */
	public	void apply(
		QueryRuntime			p_runtime,
		FunctionDescriptor	p_function
	)
		throws TLException
	{
		// Stays true if neither branch runs, so only a refused setter reports an error.
		boolean	okToSet	=	true;
		
			if	(this == PRIVATE)
			{
				okToSet	=	p_function.setAccessRights(PRIVATE);
			}
			else	if	(this == PUBLIC)
			{
				okToSet	=	p_function.setAccessRights(PUBLIC);
			}
			// setAccessRights refuses a second assignment, so declaring access rights twice on one
			// function is a static error.
			if	(!okToSet)
			{
				p_runtime.error(Static11Exception.functionOptionRedefined(p_function.getName().toString()));
			}
	}
}
