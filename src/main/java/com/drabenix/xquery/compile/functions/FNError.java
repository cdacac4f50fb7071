/*
 * Translates fn:error calls into the physical plan's Error operator. translateArgs runs first: for
 * calls with two or more arguments it translates only the error code, wrapped in an Argument
 * operator. translate then builds Error from the call's lexical value alone when no argument
 * providers exist, or from that value plus the first provider.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

public class FNError implements Transformer {
	
	public static final QName NAME	= new QName(Namespaces.FN_URI, new CharString("error"));

	// ======================================================
	// Singleton
	// ------------------------------------------------------
	private static final FNError INSTANCE = new FNError(); 
	public static final FNError getInstance() { return INSTANCE; }
	private FNError() {
	}

	//===================================================================
	public Provider[] translateArgs(
		ExecutionPlan plan,
		ArgumentList argList,
		SequenceType[] inTypes,
		SequenceType outType,
		Provider parent)
		throws TLException {

		// Null means the arguments are translated by the default mechanism rather than by this
		// function. The Error operator takes the code alone, so the later arguments are not translated.
		if (argList.getCount() < 2) {
			return null;
		}
		final Sequence code = argList.argumentAt(0);
		// The one Argument wraps the code's own translation under the given parent, with
		// inTypes[0] as its input type and an input mode chosen from the code expression.
		return new Provider[] {(Provider) plan.add(new Argument(argList.getOwner().getLexicalValue(), code.getLexicalValue(),
			code.translate(plan, parent), inTypes[0], FunctionCallExpression.argInputMode(code)))};
	}

	//===================================================================
	public final Provider translate(
		ExecutionPlan plan,
		ArgumentList argList,
		Provider[] arguments,
		SequenceType outType,
		Provider parent)
		throws TLException {
		
		Provider result = null;
		// A null array and an empty array both lead to the operator built from the call's lexical
		// value only.
		if ((arguments == null) || (arguments.length == 0)) {
			result =
				(Provider) plan.add(
					new com.drabenix.xquery.plan.physical.Error(
						argList.getOwner().getLexicalValue()));
		} else {
			arguments[0].require(0);
			result =
				(Provider) plan.add(
					new com.drabenix.xquery.plan.physical.Error(
						argList.getOwner().getLexicalValue(),
						arguments[0]));
		}
		return (result);
	}
}
