/*
 * Compiles fn:remove into physical plan operators. translateArgs runs first: it turns the position
 * argument into a numeric Argument, adds it to the plan, and returns it at index 0, with the
 * translated sequence at index 1. translate relies on that order. It inserts a SaveAtomic right
 * after the position Argument and builds a Remove over the sequence and the saved position.
 * getBase passes on the first argument's meta information, because the result items come from that
 * sequence.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.Remove;

public class FNRemove implements Decorator, Transformer {
	
	private static final FNRemove INSTANCE = new FNRemove();
	/**
	 * The declared type the position argument is wrapped with; its item type is FS_NUMERIC.
	 */
	private static final SequenceType BOUNDS_TYPE = new SequenceType(
			BaseAtomicType.FS_NUMERIC, -4);
	
	private FNRemove() {
	}
	
	/**
	 * With no arguments there is no source sequence, so the empty reference set is returned.
	 */
	public final MetaReferenceSet getBase(ArgumentList arguments) {
		return arguments.getCount() > 0 ? arguments.argumentAt(0).getMetaInfo()
				: MetaReferenceSet.EMPTY;
	}

	public Provider[] translateArgs(ExecutionPlan compilation,
			ArgumentList arguments, SequenceType[] parameterTypes,
			SequenceType returnType, Provider input) throws TLException {

		// Translate the position argument into a numeric argument.
		Argument indexRangeDref = new Argument(
				arguments.getOwner().getLexicalValue(), arguments.argumentAt(1)
						.getLexicalValue(), arguments.argumentAt(1).translate(
						compilation, input), BOUNDS_TYPE, 1);
		compilation.add(indexRangeDref);

		return new Provider[] { indexRangeDref,
				arguments.argumentAt(0).translate(compilation, input) };
	}

	public final Provider translate(ExecutionPlan compilation,
			ArgumentList arguments, Provider[] providers,
			SequenceType argumentTypes, Provider input) {
		// providers must be the array built by translateArgs, with the position Argument at index
		// 0; a different order makes this cast fail.
		Argument indexRangeDref = (Argument) providers[0];

		// Save the position value right after it is produced, for use by Remove.
		SaveAtomic snapRangeDref = new SaveAtomic(indexRangeDref);
		compilation.insertAfter(snapRangeDref, indexRangeDref);

		// Remove reads the position from the snapshot rather than from the Argument, and reads the
		// items from the translated sequence in providers[1].
		return (Provider) compilation.add(new Remove(
				arguments.getOwner().getLexicalValue(), providers[1],
				snapRangeDref));
	}

	public static FNRemove getInstance() {
		return INSTANCE;
	}
}
