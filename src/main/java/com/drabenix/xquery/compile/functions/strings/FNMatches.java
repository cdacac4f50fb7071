/*
 * Simplifies a regular-expression match call at compile time. When the pattern is a literal, and
 * the flags are too if a third argument is given, the regex is compiled once and registered in the
 * shared StaticContext. If the input string is also literal, the whole call folds to a literal
 * holding the match result. Otherwise a MatchesExpression is built from the registered expression
 * id and the argument list, for evaluation later.
 */
package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.regexp.MatchesExpression;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.functions.Simplifier;

public class FNMatches implements Simplifier {

	private static final FNMatches INSTANCE = new FNMatches();
	
	private FNMatches() {
	}

	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments!=null : "FNMatches::simplify(): arguments is null.";
		
		StaticContext statics = StaticContext.getInstance();
		int numArgs = arguments.getCount();
		// Flags are the optional third argument, so any count above two means they were supplied.
		boolean hasFlags = numArgs>2;
		boolean S =  numArgs>0 && arguments.argumentAt(0).isStatic();
		boolean P =  numArgs>1 && arguments.argumentAt(1).isStatic();
		boolean F = (hasFlags) && arguments.argumentAt(2).isStatic();
		
		// Compile the regular expression, if possible
		int expressionId = -1;
		RegularExpression regularExpression = null;
		// Compilation needs a literal pattern and either no flags or literal flags; in every other
		// case expressionId stays -1 and reaches MatchesExpression as such.
		if(P && (!hasFlags || F)) {
			regularExpression =
				RegExp.compile(arguments.getOwner().getLexicalValue().toString(), statics,
			            ((LiteralExpression)arguments.argumentAt(1)).getValue(),
			            hasFlags ?
							((LiteralExpression)arguments.argumentAt(2)).getValue() :
							CharArrayReference.NULL_REFERENCE);
			expressionId = statics.register(regularExpression);
		}
		
		if(S && P && (!hasFlags || F)) {
			assert regularExpression != null :
				"FNMatches::simplify(): regularExpression should have been initialized.";
			
			// An input with a count of zero (the empty sequence) is matched as the zero-length
			// string, so it folds like an empty string input would.
			return new LiteralExpression(RegExp.matches(
										(XSString)((LiteralExpression)(arguments.argumentAt(0).getCount() == 0 ? LiteralExpression.ZERO_LENGTH_STRING : arguments.argumentAt(0))).getValue(),
										regularExpression));
		}
		else {
			// Appending a zero-length flags literal here mutates the caller's ArgumentList, so the
			// MatchesExpression gets a flags argument whether or not the query gave one.
			if(!hasFlags)
				arguments.addArgument(LiteralExpression.ZERO_LENGTH_STRING);
			return new MatchesExpression(arguments.getOwner().getLexicalValue(), expressionId,
					arguments);
		}
	}

    public static FNMatches getInstance() {
        return INSTANCE;
    }
}
