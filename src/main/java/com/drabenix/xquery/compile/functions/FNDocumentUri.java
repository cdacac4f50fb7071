/*
 * Compiles fn:document-uri(). simplify folds the call to the empty sequence when its argument is
 * statically empty; otherwise it returns null and the call is kept. translate wraps args[0] in an
 * Accessor named "getDocumentURI". That Accessor is typed with the argument's sequence type and
 * the call's result type. translate then sets a requirement on the input provider and adds the
 * accessor to the plan.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Accessor;

/** <strong>Translation:</strong> fn:document-uri() */
public class FNDocumentUri implements Simplifier, Transformer {
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("document-uri"));
	
	public static FNDocumentUri getInstance() {
    return INSTANCE;
  }
	
	private FNDocumentUri() { }
	
	public final Sequence simplify(ArgumentList argumentList) {
    
		// With no argument the call is kept unchanged.
		if(argumentList.getCount() > 0 ) {
			Sequence origin = argumentList.argumentAt(0);
			
			// Either an argument with no items or an empty static type folds the call, e.g.
			// document-uri(()) becomes the empty sequence.
			if(origin.getCount() == 0 || origin.getSequenceType().isEmpty()) {
	      return Expression.EMPTY;
	    } 
			
		}    
    
    // Null means no rewrite: the call is kept.
    return null;
  }
	
	public final Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList argumentList, SequenceType[] sts, SequenceType sequenceType, Provider source)  {
		return null;
	}
	
	
  public final Provider translate(ExecutionPlan executionPlan, ArgumentList argumentList, Provider[] args, SequenceType sequenceType, Provider source) {		
		Accessor accessor = new Accessor(argumentList.getOwner().getLexicalValue(), args[0], "getDocumentURI", argumentList.argumentAt(0).getSequenceType(), sequenceType);
		// The requirement is placed on the input provider, not on the new accessor.
		args[0].require(5);
		executionPlan.add(accessor);
		return accessor;
	}
	
	private static final FNDocumentUri INSTANCE = new FNDocumentUri();
}
