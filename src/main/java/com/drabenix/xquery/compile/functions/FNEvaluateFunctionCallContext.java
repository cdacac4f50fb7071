/*
 * Carries an evaluate call's lexical expression, argument providers and return type into the
 * FNEvaluateFunctionCall constructor.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Provider;

public interface FNEvaluateFunctionCallContext {
	public XQueryExpression getLexicalValue();
	public Provider[] getArguments();
	public SequenceType getReturnType();
}
