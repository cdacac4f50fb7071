package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O get-years-from-yearMonthDuration function.
 */
public class FNGetYearsFromYearMonthDuration implements Simplifier {
	/** The get-years-from-yearMonthDuration function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-years-from-yearMonthDuration"));

	/** The singleton instance. */
	private static final FNGetYearsFromYearMonthDuration INSTANCE = new FNGetYearsFromYearMonthDuration();

	/**
	 * Return the singleton instance of {@link FNGetYearsFromYearMonthDuration}.
	 * 
	 * @return the singleton instance of {@link FNGetYearsFromYearMonthDuration}.
	 */
	public static FNGetYearsFromYearMonthDuration getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructor is private.
	 */
	private FNGetYearsFromYearMonthDuration() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this sequence and return the equivalent simplified
	 * sequence. Otherwise, return <tt>null</tt>.
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Sequence.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) throws TLException {
		// Unlike the sibling year functions, a missing argument is tolerated here and simply
		// yields no simplification.
		if (arguments.getCount() > 0) {
			final Sequence arg = arguments.argumentAt(0);

			// Emptiness is judged by item count rather than by identity with EMPTY, so any
			// statically empty argument folds to the empty sequence.
			if (arg.getCount() == 0) {
				return Expression.EMPTY;
			}

			if (arg.isStatic()) {
				// The cast assumes a static argument is a LiteralExpression holding an XSDuration.
				final XSDuration data = (XSDuration) ((LiteralExpression) arg).getValue();
				final XSInteger result = new XSInteger();
				data.getYears(result);

				return new LiteralExpression(result);
			}
		}

		// Reached for a missing argument or a non-static one; the call is then evaluated at run
		// time.
		return null;
	}
}
