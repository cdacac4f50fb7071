/*
 * Plans a call as a pass-through of its first argument, taking type and metadata from that
 * argument and translating it directly in the call's place. The only addition is a requirement of
 * 3 on the provider that produces the values. A stateless singleton serves the decorator,
 * simplifier and composer roles.
 */
package com.drabenix.xquery.module.builtin.support;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

public class Trace implements Decorator, Simplifier, Composer
{
	private static final Trace INSTANCE = new Trace();

	private Trace() {}

	// Operator Implementation Methods
	public MetaReferenceSet getBase(ArgumentList list) throws TLException
	{
		return list.argumentAt(0).getMetaInfo();
	}

	public final Sequence simplify(ArgumentList list)
	{
		// With at least one argument, the owning call adopts the first argument's sequence type;
		// the method always returns null.
		if (list.getCount() > 0) list.getOwner().setSequenceType(list.argumentAt(0).getSequenceType());
		return null;
	}

	public final Provider[] translateArgs(ExecutionPlan						parent,
										  ArgumentList						list,
										  SequenceType					operatorType[],
										  SequenceType					resultType,
										  Provider						outproc) throws TLException
	{
		// If fn:data is applied to the call, it is pushed down onto the argument, and EMPTY_ARGS
		// means no separate argument providers are built.
		if (list.getOwner().isFNDataApplied()) list.argumentAt(0).callFnData();
		return EMPTY_ARGS;
	}

	public final Provider translate(ExecutionPlan				parent,
									ArgumentList				list,
									Provider					inproc[],
									SequenceType				resultType,
									Provider					outproc) throws TLException
	{
		Provider			proc = list.argumentAt(0).translate(parent, outproc);

		proc.require(3);
		return proc;
	}

	public final void compose(ExecutionPlan					parent,
							  ArgumentList					list,
							  Provider						inprocs[],
							  SequenceType					resultType,
							  Provider						outproc) throws TLException
	{
		list.argumentAt(0).compose(parent, outproc);

		// Composing the argument appends its steps to the plan. The loop below walks back from the
		// tail past logical steps and non-provider physical steps to find the provider that gets
		// the requirement, checking isLogical first so that only physical steps are cast.
		PlanStep			lastOperator = parent.tail();

		while (lastOperator.isLogical() || !((PhysicalStep)lastOperator).isProvider()) lastOperator = lastOperator.previous();

		((Provider)lastOperator).require(3);
	}

	public static Trace getInstance() { return INSTANCE; }
}
