package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

/**
 * Interface for all different function options (e.g. visibility, determinism, ...).
 */
public interface FunctionOption
{
   /**
    * Applies the option to a given function.
    *
    * @param   p_queryRuntime The runtime context.
	 * @param	p_function The function.
    *
    * @throws   TLException  If an error occurs.
    */
   void apply(
			QueryRuntime				p_queryRuntime,
			FunctionDescriptor		p_function
	)
   	throws	TLException
    ;
}
