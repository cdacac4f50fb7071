/*
 * Compiles fn:empty(). simplify first tries to fold the call to a boolean constant from the
 * argument's static type and form. When that fails, translateArgs translates the single argument
 * against the same source. translate then wraps that provider in an Exists node built with the
 * flag false, adds it to the plan and returns it.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Provider;

/** <strong>Translation:</strong> fn:empty() */
public class FNEmpty implements Simplifier, Transformer {
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("empty"));
	
	public static FNEmpty getInstance() {
    return INSTANCE;
  }
	
	private FNEmpty() { }
	
	/**
	 * - Replace with <code>true()</code> if the argument is statically known to be
	 * the empty sequence; 
	 * - Replace with <code>false()</code> if the argument statically known
	 * to contain items.
	 */
	public Sequence simplify(ArgumentList argumentList) throws TLException {
		// simplify and translate read only argument 0, so exactly one argument is assumed.
		assert argumentList.getCount() == 1 : "FNEmpty::validateArguments: arguments count != 1.";
		
		/*
		 * Check the static type of the data
		 */		
		Sequence seq = argumentList.argumentAt(0);		
		
		// An empty static type answers the question at compile time, e.g. empty(()) becomes
		// true().
		if(seq.getSequenceType().isEmpty()){
			return FNTrue.TRUE;
		}
		
		// This point is reached only when the type is not empty, so a static argument is taken as
		// holding items and yields false().
		if(seq.isStatic()) {
			return FNFalse.FALSE;
		}
		
		// A type that is not optional rules out the empty sequence, so the result is false(). An
		// expression for which is(13) holds is kept as a call instead.
		if(!seq.getSequenceType().isOptional() && !seq.is(13) ) {
			return FNFalse.FALSE;
		}
		
		// Null keeps the call for run-time evaluation.
		return null;
	}
	
	
	public final Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList argumentList, SequenceType[] sts, SequenceType sequenceType, Provider source) throws TLException {
	  
	  Sequence argument0 = argumentList.argumentAt(0);  	  
	  Provider provider0 = argument0.translate(executionPlan, source);
	  	  
	  return new Provider[] { provider0 };
  }
  
  public final Provider translate(ExecutionPlan executionPlan, ArgumentList argumentList, Provider[] args, SequenceType sequenceType, Provider source) {
  	  
	  // With the flag false, Exists is used for fn:empty; args[0] is the provider that
	  // translateArgs built.
	  Exists exists = new Exists(argumentList.getOwner().getLexicalValue(), false, args[0]);
	  return (Provider) executionPlan.add(exists);  	
	}
	private static final FNEmpty INSTANCE = new FNEmpty();
}
