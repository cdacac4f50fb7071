package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Custom interface for function calls from XQuery.
 */
public interface CustomCall
{
	/**
	 * Binds a typed value to a specific argument.
	 *
	 * @param p_runtime The runtime context.
	 * @param p_argIndex the argument index (start with 0)
	 * @param p_argValue the value for the argument
	 */
	void bindArgument(QueryRuntime p_runtime, int p_argIndex, TypedValue p_argValue)
		throws	TLException;


	/**
	 * Binds a sequence to a specific argument.
	 *
	 * @param p_runtime The runtime context.
	 * @param p_argIndex the argument index (start with 0)
	 * @param p_sequence the sequence for the argument
	 */
	void bindArgument(QueryRuntime p_runtime, int p_argIndex, InputSequence p_sequence)
		throws  TLException;

	/**
	 * Calls the function.
	 *
	 * @param p_runtime The runtime context.
	 * @param p_res The container for the result of the function.
	 */
	void call(QueryRuntime p_runtime, OutputSequence p_res)
		throws	TLException;

    /**
	 * Get an object that synchronizes the arguments and the call
     * to the custom method.
     *
     * @return A not null object.
     */
    Object getSyncObject();
}
