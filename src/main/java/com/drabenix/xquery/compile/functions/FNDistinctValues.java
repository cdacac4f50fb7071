package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.DistinctValue;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;

import java.util.Iterator;

/**
 * <h3>Optimizations</h3>
 * 
 * fn:distinct-values() uses internal:distinct-value(). A buffer node (of kintd
 * "distinct-values") is used for implementing the no-duplicate constraint. It
 * should be possible to use a decorator on this buffer node to convey the
 * meta-data of the base expression.
 * 
 * <ol>
 * <li><strong>inline-once:</strong> Can be inlined once because there is a
 * direct transmission.</li>
 * <li><strong>simplify:</strong> Removed if the input is known to be at most
 * one.</li>
 * 
 * </ol>
 */

public class FNDistinctValues implements Decorator, Simplifier, Transformer {

	/*
	 * In the absence of an explicit collation, the default collation is used. If
	 * the default collation is not defined, the Unicode codepoint collation
	 * (http://www.w3.org/-2005/xpath-functions/collation/codepoint) is used.
	 * 
	 * 
	 * Recall that Simplifier.simplify is applied to expressions expressions
	 * obtained by substituting and simplifying the actual arguments to variable
	 * instances in the logical plan. In the case of functions, we need this
	 * simplification step to make sure that no arguments remain unanalyzed for
	 * validation (with respect to the definitions) and inlining.
	 */

	@Override
	public final MetaReferenceSet getBase(ArgumentList argumentList) {
		// Called before inlining decisions; marking the owner inlinable here lets distinct-values
		// be inlined once.
		assert argumentList != null : "FNDistinctValues::getBase(): argumentList is null.";

		argumentList.getOwner().allowInlining();

		// With no arguments there is no base to pass on, and null means no metadata.
		if (argumentList.getCount() > 0) {
			Sequence values = argumentList.argumentAt(0);
			MetaReferenceSet base = values.getMetaInfo();
			return base;
		}
		return null;
	}

	public final Sequence simplify(ArgumentList argumentList) throws TLException {
		assert argumentList != null : "FNDistinctValues::simplify(): arguments is null.";
		assert argumentList.getCount() == 1 || argumentList.getCount() == 2 : "FNDistinctValues::simplify(): arguments count invalid.";
		assert argumentList.argumentAt(0) != null : "FNDistinctValues::simplify(): argument is null.";

		Sequence values = argumentList.argumentAt(0);

		// An argument with no items folds to the empty sequence before any type checking.
		if (values.getCount() == 0) {
			return Expression.EMPTY;
		}

		SequenceType type = values.getSequenceType();

		// Check that the static type is ordered.
		{
			boolean reported = false;
			QueryRuntime staticContext = StaticContext.getInstance();

			// Every item type must be untyped or ordered; each failing type reports its own error,
			// so one call can report several errors.
			for (Iterator i = type.getItemTypes(); i.hasNext();) {
				ItemType itemType = (ItemType) i.next();
				int typeID = itemType.getBasicType();
				if (!(AnalysisTools.isUntyped(typeID) || AnalysisTools.isOrdered(typeID, staticContext))) {

					reported = true;
					staticContext.error(TypeException.dataTypeNotOrdered(values.getLexicalValue().toString(),
							DataTypes.NAMES[typeID].toString()));
				}
			}

			// After an error the call is kept as is (null), so no folding hides the reported
			// problem.
			if (reported)
				return null;
		}

		// A static argument is one literal, so the distinct result is that literal itself.
		if (values.isStatic()) {
			// Replace this expression with its result.
			return (LiteralExpression) values.itemAt(0);
		}

		// If there may be several items, keep the call.
		if (type.mayBeMultiple()) {
			// Null keeps the call; a single or optional value is already distinct and is returned
			// as is.
			return null;
		}

		// Replace this expression with its single item.
		return values;
	}

	public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList argumentList, SequenceType[] sts,
			SequenceType sequenceType, Provider source) throws TLException {
		assert argumentList != null : "FNDistinctValues::simplify(): arguments is null.";
		assert argumentList.argumentAt(0) != null : "FNDistinctValues::simplify(): argument is null.";

		Argument collation = null;
		// The collation is optional; when it is absent, slot 1 of the argument array stays null
		// and translate skips it.
		if (argumentList.getCount() > 1) {
			Sequence collationEx = argumentList.argumentAt(1);
			Provider collator = collationEx.translate(executionPlan, source);
			collation = new Argument(argumentList.getOwner().getLexicalValue(), collationEx.getLexicalValue(), collator,
					BaseAtomicType.XS_STRING, -4, collationEx.inputMode(false));
			executionPlan.add(collation);
		}

		Sequence values = argumentList.argumentAt(0);
		Provider valuesProvider = values.translate(executionPlan, source);

		Provider args[];
		// Heterogeneous input adds a third slot; translate only checks the array length to decide
		// on forceCast, so the slot's null value is never read.
		if (values.getSequenceType().isHeterogeneous()) {
			args = new Provider[] { valuesProvider, collation, /* buffer */ null };
		} else {
			args = new Provider[] { valuesProvider, collation };
		}

		return args;
	}

	public final Provider translate(ExecutionPlan executionPlan, ArgumentList argumentList, Provider[] args,
			SequenceType sequenceType, Provider source) {
		assert executionPlan != null;
		assert args != null && args.length >= 1 && args.length <= 3;

		SaveAtomic saveAtomic = null;
		// Slot 1 is always present, because translateArgs returns at least two entries.
		Provider collation = args[1];

		if (collation != null) {
			// The collation value is saved right after its own provider so DistinctValue reads a
			// stable atomic value.
			saveAtomic = new SaveAtomic(collation);
			executionPlan.insertAfter(saveAtomic, collation);
		}

		DistinctValue distinctValue = new DistinctValue(argumentList.getOwner().getLexicalValue(), args[0], saveAtomic);
		executionPlan.add(distinctValue);

		// A length of 3 marks heterogeneous input, which translateArgs set up.
		if (args.length == 3) {
			// Impose atomic decompostion. This is because we might be looking at a child
			// that is a variable binding: The binding value needs to be converted to P[A]
			// here. This can only happen though for an extremely small set of "interesting"
			// expressions that is accurately analyzed by ProviderType
			distinctValue.forceCast();
		}

		/*
		 * Materialize inside loops for no-duplicates enforcement.
		 */
		if (executionPlan.isInLoop())
			distinctValue.require(2);

		return distinctValue;
	}

	public static FNDistinctValues getInstance() {
		return INSTANCE;
	}

	private static final FNDistinctValues INSTANCE = new FNDistinctValues();
}
