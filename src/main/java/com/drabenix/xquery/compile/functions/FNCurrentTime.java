/*
 * Translates fn:current-time() into one Environment operator in the execution plan, built with the
 * code 49 and the accessor name "getCurrentTime". The singleton holds no state. translateArgs
 * returns no operands, so translate only appends the Environment node and returns the plan's
 * result for it.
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

/** <strong>Translation:</strong> fn:current-time() */
public class FNCurrentTime implements Transformer {
	/**
	 * Qualified name of current-time in the FN_URI namespace.
	 */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("current-time"));
	
	public static FNCurrentTime getInstance() {
    return INSTANCE;
  }
	
	/**
	 * The private constructor leaves INSTANCE as the only instance.
	 */
	private FNCurrentTime() { }
	
	
	public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList argumentList, SequenceType[] sts, SequenceType sequenceType, Provider source) throws TLException {
		// There are no arguments to translate; EMPTY_ARGS is inherited from Transformer.
		return EMPTY_ARGS;
	}
	
	
  public final Provider translate(ExecutionPlan executionPlan, ArgumentList argumentList, Provider[] args, SequenceType sequenceType, Provider source) throws TLException {		
		// The node carries the caller's lexical text as its label.
		Environment environment = new Environment(argumentList.getOwner().getLexicalValue(), 49, "getCurrentTime");
		return (Provider)executionPlan.add(environment);
	}

	private static final FNCurrentTime INSTANCE = new FNCurrentTime();
}
