/*
 * Hooks the evaluate function into plan building in two ways, both ending in an
 * FNEvaluateFunctionCall operator. compose adds an operator that writes directly to the output
 * sequence and returns nothing. translate adds one that is read as an input sequence and returns
 * it as the call's provider. translateArgs returns null, leaving every argument to the default
 * translation, and getBase reports the static context's virtual base.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

public class FNEvaluate implements Decorator, Transformer , Composer {

	//== Singleton.
	private static final FNEvaluate	 INSTANCE = 
		new FNEvaluate();

	public static FNEvaluate getInstance() { return INSTANCE; }

	public MetaReferenceSet getBase(ArgumentList args) throws TLException {
		return StaticContext.getVirtualBase();
	}	
	
	public void compose(
		ExecutionPlan plan,
		ArgumentList args,
		Provider[] params,
		SequenceType inputType,
		Provider returnContext)
		throws TLException {
		
		FNEvaluateFunctionCallContext fnCallCtx = 
			createFunctionCallContext(args, params, inputType);
		
		// The first provider's type code, compared against 12, gives the flag the operator reads
		// as whether a processing-mode argument is present; params must therefore hold at least
		// one provider.
		boolean isSynchronous = params[0].getType() == 12;
		
		plan.add(
			new FNEvaluateFunctionCall(fnCallCtx, isSynchronous, true)
		);
	}
	
	// == implements Transformer interface.
	public Provider[] translateArgs(
		ExecutionPlan plan,
		ArgumentList args,
		SequenceType[] inputTypes,
		SequenceType outputType,
		Provider returnContext)
		throws TLException {

		return null;
	}

	// == implements Transformer interface.
	public Provider translate(
		ExecutionPlan plan,
		ArgumentList args,
		Provider[] params,
		SequenceType inputType,
		Provider returnContext)
		throws TLException {
		
		FNEvaluateFunctionCallContext fnCallCtx = 
			createFunctionCallContext(args, params, inputType);
		
		boolean isSynchronous = params[0].getType() == 12;
		
		FNEvaluateFunctionCall fnCall =	
			new FNEvaluateFunctionCall(fnCallCtx, isSynchronous, false);
		
		plan.add(fnCall);
		
		return fnCall;
	}

	// == Utility methods.
	private static FNEvaluateFunctionCallContext createFunctionCallContext(
		ArgumentList argList,
		Provider[] arguments,
		SequenceType returnType) {
		
		// The context reads the call's lexical value once, when it is created, and hands back the
		// same arguments array it was given rather than a copy.
		return new FNEvaluateFunctionCallContext() {
			
			private XQueryExpression m_lexicalValue = argList.getOwner().getLexicalValue();
			
			public XQueryExpression getLexicalValue() {
				return m_lexicalValue; 
			}
					
			public Provider[] getArguments() {
				return arguments;
			}

			public SequenceType getReturnType() {
				return returnType;
			}
		}; 
	}
}
