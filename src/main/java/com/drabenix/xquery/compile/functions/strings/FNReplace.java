/*
 * Simplifies a regular-expression replace call at compile time. A literal pattern, along with
 * literal flags if a fourth argument is given, is compiled into a RegularExpression. A literal
 * third argument is compiled into a ReplacementPattern on its own. Only when the input, pattern,
 * replacement and flags are all literal does simplify fold the call into a literal holding the
 * replaced string. Otherwise it returns null. The compiled regex is used only for this folding and
 * is not registered in the StaticContext.
 */
package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.RegularMatchState;
import com.drabenix.util.regexp.ReplacementPattern;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

public final class FNReplace implements Simplifier, Transformer {

	private static final FNReplace INSTANCE = new FNReplace();
	
	private FNReplace() {
	}

	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments!=null : "FNReplace::simplify(): arguments is null.";
		
		StaticContext statics = StaticContext.getInstance();
		int numArgs = arguments.getCount();
		// Unlike the match and tokenize simplifiers, the flags here are the fourth argument, so
		// hasFlags needs more than three arguments.
		boolean hasFlags = numArgs>3;
		boolean S =  numArgs>0 && arguments.argumentAt(0).isStatic();
		boolean P =  numArgs>1 && arguments.argumentAt(1).isStatic();
		boolean R =  numArgs>2 && arguments.argumentAt(2).isStatic();
		boolean F = (hasFlags) && arguments.argumentAt(3).isStatic();
		
		// Compile the regular expression, if possible
		RegularExpression regularExpression = null;
		// Literal flags are required before compiling; a literal pattern paired with computed
		// flags is left uncompiled.
		if(P && (!hasFlags || F)) {
			regularExpression =
				RegExp.compile(arguments.getOwner().getLexicalValue().toString(), statics,
			            ((LiteralExpression)arguments.argumentAt(1)).getValue(),
			            hasFlags ?
							((LiteralExpression)arguments.argumentAt(3)).getValue() :
							CharArrayReference.NULL_REFERENCE);
		}
		
		// Compile the replacement pattern, if possible
		ReplacementPattern pattern = null;
		// The replacement is compiled whenever it is a literal, even if a later check finds the
		// call cannot be folded, in which case the compiled pattern is discarded.
		if(R) {
			pattern = RegExp.createReplacementPattern(
					        	arguments.getOwner().getLexicalValue().toString(),
									statics, ((LiteralExpression)arguments.argumentAt(2)).getValue());
		}
		
		// Folding needs every argument literal, the flags too when given.
		if(S && P && R && (!hasFlags || F)) {
			assert regularExpression != null :
				"FNReplace::simplify(): regularExpression should have been initialized.";
			// An input with a count of zero is replaced as the zero-length string; a new XSString
			// and a new RegularMatchState are made for this single fold.
			return new LiteralExpression(RegExp.replace(new XSString(),
													(XSString)((LiteralExpression)(arguments.argumentAt(0).getCount() == 0 ? LiteralExpression.ZERO_LENGTH_STRING : arguments.argumentAt(0))).getValue(),
													new RegularMatchState(), regularExpression, pattern));
		}
		
		// Reached when any needed argument is not a literal: no folded expression is produced.
		return null;
	}

	public final Provider[] translateArgs(ExecutionPlan plan , ArgumentList arguments,
	        SequenceType[] arg_types, SequenceType ret_type, Provider context_provider)
	        throws TLException {
		return null;
	}

	public final Provider translate(ExecutionPlan plan, ArgumentList arguments,
	        Provider[] args_providers, SequenceType ret_type, Provider context_provider)
	        throws TLException {
		return null;
	}

    public static final FNReplace getInstance() {
        return INSTANCE;
    }
}
