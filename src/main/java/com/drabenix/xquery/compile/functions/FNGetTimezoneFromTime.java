package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O get-timezone-from-time function.
 */
public class FNGetTimezoneFromTime implements Simplifier {
	/** The get-timezone-from-time function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("get-timezone-from-time"));

	/** The singleton instance. */
	private static final FNGetTimezoneFromTime INSTANCE = new FNGetTimezoneFromTime();

	/**
	 * Return the singleton instance of {@link FNGetTimezoneFromTime}.
	 * 
	 * @return the singleton instance of {@link FNGetTimezoneFromTime}.
	 */
	public static FNGetTimezoneFromTime getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructor is private.
	 */
	private FNGetTimezoneFromTime() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * Expression. Otherwise, return <tt>null</tt>.
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Sequence, or <tt>null</tt> if no simplification is
	 *         possible.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) {
		assert arguments.getCount() == 1 : "FNGetTimezoneFromTime::simplify: arguments count != 1.";
		final Sequence arg = arguments.argumentAt(0);

		// Only the shared EMPTY instance is caught here, by identity; any other argument falls
		// through to the single-item assertion below.
		if (arg == Expression.EMPTY) {
			return Expression.EMPTY;
		}

		assert arg.getCount() == 1 : "FNGetTimezoneFromTime::simplify: argument count != 1.";
		// Even a static argument is left for run time, so a null return here means no compile-time
		// folding for this function.
		return null;
	}
}
