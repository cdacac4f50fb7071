package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O get-year-from-date function.
 */
public class FNGetYearFromDate implements Simplifier {
	/** The get-year-from-date function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-year-from-date"));

	/** The singleton instance. */
	private static final FNGetYearFromDate INSTANCE = new FNGetYearFromDate();

	/**
	 * Return an instance of FNGetYearFromDate. As the class has no member variables, a
	 * singleton as acceptable.
	 * 
	 * @return a singleton instance of the class or instance of a subclass thereof.
	 */
	public static FNGetYearFromDate getInstance() {
		return INSTANCE;
	}

	/**
	 * Attempt to simplify a call to the function.
	 * 
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * Expression. Otherwise, return this (<tt>null</tt>).
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Expression.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) throws TLException {
		assert arguments.getCount() == 1 : "FNGetYearFromDate::simplify: arguments count != 1.";
		final Sequence arg = arguments.argumentAt(0);

		// Identity check against the shared EMPTY constant: an empty argument yields the empty
		// sequence rather than a year.
		if (arg == Expression.EMPTY) {
			return Expression.EMPTY;
		}

		assert arg.getCount() == 1 : "FNGetYearFromDate::simplify: argument count != 1.";

		// A static argument is assumed to be a LiteralExpression holding an XSDate; any other
		// shape would fail the casts with ClassCastException.
		if (arg.isStatic()) {
			final XSDate data = (XSDate) ((LiteralExpression) arg).getValue();
			final XSInteger result = new XSInteger();
			// getYear fills the supplied XSInteger instead of returning a new value, so a fresh
			// result object is needed per call.
			data.getYear(result);
			return new LiteralExpression(result);
		} else {
			// Non-static arguments are left for run-time evaluation.
			return null;
		}

	}
}
