package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Interface to be implemented to compose a set of arguments and their predicates into a base.
 * Composers are used to transform date functions into date range expressions and to transform
 * info functions into and expressions.
 */
public interface Composer
	extends Transformer
{
	/**
	 * Method to compose a base.
	 * @param p_plan The execution plan in which the composition will occur.
	 * @param p_args The argument list.
	 * @param p_preds The predicate list.
	 * @param p_composeType The sequence type applied to the range types if any, null else.
	 * @param p_composedTo The provider to complete, may be null.
	 */
	void	compose(
		ExecutionPlan	p_plan,
		ArgumentList	p_args,
		Provider[]		p_preds,
		SequenceType	p_composeType,
		Provider			p_composedTo	// if not null, it has to be completed
	)
		throws	TLException;
}
