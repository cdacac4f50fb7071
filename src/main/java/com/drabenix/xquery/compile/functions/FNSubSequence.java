package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.SubSequence;

/**
 * Implements the <b>subsequence</b> xquery function.
 *
 *
 */
public class FNSubSequence implements Decorator, Simplifier, Transformer
{
	/** The subsequence singular instance. */
	private static final FNSubSequence INSTANCE = new FNSubSequence();

	/** The resulting type for the start and length converted parameters. */
	private static final SequenceType BOUNDS_TYPE = new SequenceType(BaseAtomicType.FS_NUMERIC, -4);
	
	/** Hides the type implementation. */
	private FNSubSequence()
	{
		super();
	}
	
	/** 
	 * Returns the singular subsequence instance.
	 * @return Always returns the same instance.
	 */
	public static FNSubSequence getInstance()
	{
		return INSTANCE;
	}

	/** If we have a base, return the item to which we apply this subsequence. */
	public final MetaReferenceSet getBase(ArgumentList arguments)
	{
		// With no arguments the empty reference set is returned rather than failing.
		return (arguments.getCount() > 0) ? arguments.argumentAt(0).getMetaInfo() : MetaReferenceSet.EMPTY;
	}
	
	/**
	 * Simplify the call to this function. Due to the special cases of this
	 * function, nothing can be done besides update the sequence type.
	 * @param args An expression representing the arguments passed to this
	 * 			function. Will not be null.
	 * @return Always null, as no rewritten sequence is produced.
	 * @throws TLException Some non optimization problem occurred.
	 */
	public Sequence simplify(ArgumentList args) throws TLException
	{
		// The result keeps the item type of the input sequence, but the call's cardinality is
		// changed to the -1 form, since start and length may select any number of items.
		SequenceType argument = args.argumentAt(0).getSequenceType();		
		// The owner's type is updated as a side effect even though no rewritten sequence is
		// returned.
		args.getOwner().setSequenceType(argument.createSequenceType(-1));
		return null;
	}
	
	/** Loads parameter 2 and 3 as arguments. */
	public Provider[] translateArgs(ExecutionPlan pool,ArgumentList ancestry, SequenceType[] argumentTypes, SequenceType returnType, Provider origin) throws TLException
	{
		int count = ancestry.getCount();
		Argument arg1 = null;
		Argument arg2 = null;
		
		// The start value is translated first and wrapped as a numeric Argument, so it is coerced
		// to BOUNDS_TYPE before use.
		Provider parameter = ancestry.argumentAt(1).translate(pool,origin);
		arg1 = new Argument(ancestry.getOwner().getLexicalValue(),ancestry.argumentAt(1).getLexicalValue(),parameter,BOUNDS_TYPE,1);	// Translate the second parameter.
		pool.add(arg1); 		// Declare the start Argument
		// Length is optional; with two arguments arg2 stays null and translate treats the sequence
		// as open-ended.
		if(count == 3)
		{
			arg2 = new Argument(ancestry.getOwner().getLexicalValue(),ancestry.argumentAt(2).getLexicalValue(),ancestry.argumentAt(2).translate(pool,origin),BOUNDS_TYPE,1);	// Translate the third parameter.
			pool.add(arg2); 		// Declare the length Argument
		}
		
		// The order is start, length (possibly null), then source, and translate reads children by
		// exactly these positions.
		return new Provider[]{arg1,arg2,ancestry.argumentAt(0).translate(pool,origin)};	// Turn the arguments into providers and the parameter, now.
	}

	/** Requires translate arguments to be run before this to ensure for bounds verification. */
	public final Provider translate(ExecutionPlan pool, ArgumentList ancestry, Provider[] children, SequenceType type, Provider origin)
	{
		Argument start = (Argument)children[0];
		Argument length = (Argument)children[1];

		// Each bound is saved right after its Argument so SubSequence reads one stored atomic
		// value; insertAfter keeps it next to its producer in the plan.
		SaveAtomic a = new SaveAtomic(start);	// The provider we use may get truncated depending on the bounds.
		pool.insertAfter(a,start);
		
		SaveAtomic b = null;
		if(length != null)
		{
			b = new SaveAtomic(length);	// The provider we use may get truncated depending on the bounds.
			pool.insertAfter(b,length);
		}
		
		// A null b means no length limit.
		return (Provider)pool.add(new SubSequence(ancestry.getOwner().getLexicalValue(),children[2],a,b));	// Output sequence which accounts for start and length.
	}
}
