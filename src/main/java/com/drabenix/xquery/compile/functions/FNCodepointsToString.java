package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.CodepointSequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Wrapper class for XPath 2.0 function fn:codepoints-to-string.
 */
public class FNCodepointsToString implements Simplifier {

	// Namespace QName of the function associated with this class:
	public final static QName NAME = new QName(Namespaces.FN_URI,
			new CharString("codepoints-to-string"));

	/**
	 * Shared singleton; it holds no state of its own, so one instance serves every call.
	 */
	private final static FNCodepointsToString INSTANCE = new FNCodepointsToString();
	public static FNCodepointsToString getInstance() {
		return INSTANCE;
	}

	private FNCodepointsToString() {
		// Allow nobody else to create an instance of this class.
	}

	/**
	 * Simplifies this invocation if all the arguments are static.
	 *
	 * @param arguments
	 *                The actual arguments passed to the function.
	 * @return a literal containing the return value of this invocation.
	 */
	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments.getCount() == 1 : "FNCodepointsToString::simplify: arguments count != 1.";

		/* Extract the sequence from the arguments: */
		Sequence input = arguments.argumentAt(0);

		// Optimize the trivial case.
		if (input.getCount() == 0)
			return LiteralExpression.ZERO_LENGTH_STRING;

		/* Quick exit if this function cannot be simplified: */
		if (!input.isStatic())
			return null;

		// Reached only when the input is non-empty and static, so every item is taken to be a
		// literal holding an xs:integer; any other item fails the casts below.
		int count = input.getCount();
		StaticContext context = StaticContext.getInstance();
		int n;
		// The capacity is one char per codepoint; codepoints outside the Basic Multilingual Plane
		// need two chars, so the buffer may grow past it.
		UnsyncStringBuffer result = new UnsyncStringBuffer(count);
		// Items are encoded in sequence order, so the string keeps the order of the codepoints.
		for(n = 0; n < count; n++) {
			CodepointSequence.encode(context, result,
									 ((XSInteger)((LiteralExpression)input.itemAt(n)).getValue()).getIntegerValue());
		}
		return new LiteralExpression(new XSString(result));
	}
}
