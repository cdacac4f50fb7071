package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O lower-case function.
 */
public class FNLowerCase implements Simplifier {
	/** The lower-case function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("lower-case"));

	/** The singleton instance. */
	private static final FNLowerCase INSTANCE = new FNLowerCase();

	/**
	 * Return an instance of FNLowerCase. As the class has no member variables, a
	 * singleton is acceptable.
	 * 
	 * @return a singleton instance of the class or instance of a subclass thereof.
	 */
	public static FNLowerCase getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructor is private. Use {@link #getInstance()}.
	 */
	private FNLowerCase() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * expression. Otherwise, return this (<tt>null</tt>).
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Expression.
	 * @exception TLException
	 *                for any model problems.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) throws TLException {
		final Sequence arg = arguments.argumentAt(0);

		// An empty argument yields the zero-length string, not the empty sequence.
		if (arg.getCount() == 0) {
			return LiteralExpression.ZERO_LENGTH_STRING;
		}

		if (arg.isStatic()) {
			final XSString result = new XSString();
			final TypedValue data = ((LiteralExpression) arg).getValue();

			// use the value directly if its type derives from type 48, otherwise cast it
			final XSString ucArg;
			// Values whose type derives from type id 48 are used directly; any other type is cast
			// to XSString first.
			if (AnalysisTools.subClassOf(data.getTypeId(), 48, StaticContext.getInstance())) {
				ucArg = (XSString) data;
			} else {
				ucArg = new XSString();
				ucArg.castFrom(data);
			}

			// The result is written into the fresh XSString, so the literal argument's value is
			// left unchanged.
			Strings.lowerCase(result, ucArg);

			// we can perform the computation now.
			return new LiteralExpression(result);
		}

		return null;
	}
}
