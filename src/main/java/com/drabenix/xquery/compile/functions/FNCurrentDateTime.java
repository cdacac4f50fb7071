/*
 * Translates the fn:current-dateTime() call into the execution plan as one Environment operator,
 * built with the code 15 and the accessor name "getCurrentDateTime". The transformer is a
 * stateless singleton. translateArgs builds no operand providers. So translate ignores args and
 * source, appends the Environment node and returns what the plan gives back for it.
 */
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

/** <strong>Translation:</strong> fn:current-dateTime() */
public class FNCurrentDateTime implements Transformer {
	/**
	 * Qualified name of current-dateTime in the FN_URI namespace.
	 */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("current-dateTime"));
	
	public static FNCurrentDateTime getInstance() {
    return INSTANCE;
  }
	
	/**
	 * The private constructor leaves INSTANCE as the only object of this class.
	 */
	private FNCurrentDateTime() { }
	

	public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList argumentList, SequenceType[] sts, SequenceType sequenceType, Provider source) throws TLException {
		// The function takes no arguments, so nothing is translated; EMPTY_ARGS is inherited from
		// Transformer.
		return EMPTY_ARGS;
	}
	
	
  public final Provider translate(ExecutionPlan executionPlan, ArgumentList argumentList, Provider[] args, SequenceType sequenceType, Provider source) throws TLException {		
		// The node is labelled with the calling expression's lexical text.
		Environment environment = new Environment(argumentList.getOwner().getLexicalValue(), 15, "getCurrentDateTime");
		return (Provider)executionPlan.add(environment);
	}

	private static final FNCurrentDateTime INSTANCE = new FNCurrentDateTime();
}
