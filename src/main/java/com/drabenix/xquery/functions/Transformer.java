package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A transformer is used to translate a function call into a tree of
 * physical operators. Functions that require special physical
 * operator implementations use a class implementing this interface.
 */

public interface Transformer {
	/**
	 * A convenience empty array of providers for the arguments.
	 */
	Provider[] EMPTY_ARGS = new Provider[0];

	/**
	 * Translates the arguments.
	 * @param plan the execution plan.
	 * @param arguments the arguments.
	 * @param argumentTypes the arguments types.
	 * @param returnType the return type.
	 * @param provider the provider that will be fed the output of the function.
	 * @return an array of providers for the arguments.
	 */
	Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType[] argumentTypes, SequenceType returnType, Provider provider) throws TLException;

	/**
	 * Implements the transform.
	 * @param plan the execution plan.
	 * @param arguments the arguments list.
	 * @param args the translated arguments.
	 * @param returnType the return type.
	 * @param provider the provider receiving the output sequence.
	 * @return the provider for this physical operator.
	 */
	Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider[] args, SequenceType returnType, Provider provider) throws TLException;
}
