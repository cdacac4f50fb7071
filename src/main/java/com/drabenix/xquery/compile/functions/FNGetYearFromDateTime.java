package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O get-year-from-dateTime function.
 */
public class FNGetYearFromDateTime implements Simplifier {
	/** The get-year-from-dateTime function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-year-from-dateTime"));

	/** The singleton instance. */
	private static final FNGetYearFromDateTime INSTANCE = new FNGetYearFromDateTime();

	/**
	 * Return the singleton instance of FNGetYearFromDateTime.
	 * 
	 * @return the singleton instance of FNGetYearFromDateTime.
	 */
	public static FNGetYearFromDateTime getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructor is private.
	 */
	private FNGetYearFromDateTime() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * Expression. Otherwise, return this (<tt>null</tt>).
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Expression.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) {
		assert arguments.getCount() == 1 : "FNGetYearFromDateTime::simplify: arguments count is not 1.";
		final Sequence arg = arguments.argumentAt(0);

		// Only the shared EMPTY instance is recognised here; empty arguments of any other form
		// reach the assertion below.
		if (arg == Expression.EMPTY) {
			return Expression.EMPTY;
		}

		assert arg.getCount() == 1 : "FNGetYearFromDateTime::simplify: argument count is not 1.";

		// Folds at compile time only when the argument is a literal; the casts assume a
		// LiteralExpression wrapping an XSDateTime.
		if (arg.isStatic()) {
			final XSDateTime data = (XSDateTime) ((LiteralExpression) arg).getValue();
			final XSInteger result = new XSInteger();
			// The year is written into the fresh XSInteger passed in, which then becomes the
			// literal result.
			data.getYear(result);
			return new LiteralExpression(result);
		} else {
			return null;
		}
	}
}
