/*
 * Compiles the tokenize call's regular expression at compile time when the pattern is a literal,
 * and the flags are too if given. It registers the result in the StaticContext and passes the
 * returned id into a TokenizeExpression. A TokenizeExpression is built on every path, even when
 * the input is a literal, so tokenizing itself is never folded here.
 */
package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.regexp.TokenizeExpression;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.functions.Simplifier;

public final class FNTokenize implements Simplifier {
    private static final FNTokenize INSTANCE = new FNTokenize();
   
    private FNTokenize() {
    }
	
	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments != null : "FNTokenize::simplify(): arguments is null.";
		
		StaticContext statics = StaticContext.getInstance();
		int numArgs = arguments.getCount();

		// Flags are the optional third argument; a literal input string does not matter here,
		// since no folding is attempted.
		boolean hasFlags = numArgs > 2;
		boolean P = (numArgs > 1 && arguments.argumentAt(1).isStatic());
		boolean F = (hasFlags && arguments.argumentAt(2).isStatic());
		
        // Compile the regular expression, if possible
		int expression = -1;
		// With a computed pattern or computed flags, the id stays -1 and the TokenizeExpression
		// gets no precompiled regex.
		if(P && (!hasFlags || F)) {
			expression = statics.register(RegExp.compile(arguments.getOwner().getLexicalValue().toString(), statics,
		            ((LiteralExpression) arguments.argumentAt(1)).getValue(),
		            hasFlags ? ((LiteralExpression) arguments.argumentAt(2)).getValue()
							 : CharArrayReference.NULL_REFERENCE));
		}
		
        return new TokenizeExpression(arguments.getOwner(), expression, arguments);
	}      
	
    public static FNTokenize getInstance() {
        return INSTANCE;
    }
}
