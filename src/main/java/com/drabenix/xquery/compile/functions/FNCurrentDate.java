package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Environment;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Wrapper class for the current-date function
 */
public class FNCurrentDate implements Transformer {

	// Namespace QName of the function associated with this class:
	public final static QName NAME = new QName(Namespaces.FN_URI, new CharString(
			"current-date"));

	/** 
	 * Return this singleton instance:
	 */
	private final static FNCurrentDate INSTANCE = new FNCurrentDate();
	public static FNCurrentDate getInstance() {
		return INSTANCE;
	}

	/**
	 * Private constructor to prevent others from creating a copy of this
	 * class...it should stay singular.
	 */
	private FNCurrentDate() {
	}

	/**
	 * This command has no arguments, and therefore has no need to translate
	 * arguments.
	 * 
	 * @param plan
	 *               The internal execution plan under construction.
	 * @param arguments
	 *               The argument list to this function.
	 * @param types
	 *               The static sequence types of the arguments.
	 * @param target
	 *               The sequence type expected by the external expression, if
	 *               any.
	 * @param inscope
	 *               Any active let-scoped variables.
	 * @returns an array of (possibly shared) sub-plans to use during the
	 *          evaluation of this function.
	 */
	public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
			SequenceType[] types, SequenceType target, Provider inscope)
			throws TLException {
		// current-date takes no arguments, so the shared empty provider array is returned.
		return EMPTY_ARGS;
	}

	/**
	 * Translate the fn:current-date function.
	 * 
	 * @param plan
	 *               The execution plan under construction.
	 * @param arguments
	 *               The original arguments to this function.
	 * @param inputs
	 *               The translated arguments of this function.
	 * @param target
	 *               The sequence type expected by the external expression, if
	 *               any.
	 * @param inscope
	 *               Any active let-scoped variables.
	 * @return a plan Statement performing this operation.
	 */
	public final Provider translate(ExecutionPlan plan, ArgumentList arguments,
			Provider[] inputs, SequenceType target, Provider inscope)
			throws TLException {
		// Return a context provider:
		return (Provider) plan.add(new Environment(arguments.getOwner().getLexicalValue(),
				14, "getCurrentDate"));
	}
}
