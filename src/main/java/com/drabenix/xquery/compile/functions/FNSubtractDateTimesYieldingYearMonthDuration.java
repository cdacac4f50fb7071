package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.functions.Simplifier;

/** Subtracts an xs:dateTime from an xs:dateTime and 
 *	returns the yearMonthDuration between them.
 */
public class FNSubtractDateTimesYieldingYearMonthDuration implements Simplifier
{
	/** The function name. */
	public static final QName NAME =
		new QName(Namespaces.FN_URI, new CharString("subtract-dateTimes-yielding-yearMonthDuration"));

	/** Singular instance. */
	private static final FNSubtractDateTimesYieldingYearMonthDuration INSTANCE =
		new FNSubtractDateTimesYieldingYearMonthDuration();

	/** Returns the singular instance.
	 *  @return Always returns the same instance.
	 */
	public static FNSubtractDateTimesYieldingYearMonthDuration getInstance()
	{
		return INSTANCE;
	}

	/** Singular constructor.	Hidden. */
	private FNSubtractDateTimesYieldingYearMonthDuration()
	{
	}

	/**
	 * Simplifies the expression.
	 * @param args	A sequence representing the arguments passed to this
	 * 				expression.
	 * @return A simplified expression if possible, or null if no
	 * 		simplification occurred.
	 */
	public Sequence simplify(ArgumentList args)
	{
		// Unlike the day-time form, the argument count and cardinality are not asserted here;
		// static arguments are cast directly to dateTime literals.
		if (args.isStatic())
		{
			// An empty argument is left to evaluation, which yields the empty sequence.
			if (args.argumentAt(0).getCount() == 0 || args.argumentAt(1).getCount() == 0)
				return null;
			XSYearMonthDuration result = new XSYearMonthDuration();
			// Folds first minus second into a year-month duration literal.
			Dates.subtract(
				result,
				(XSDateTime)((LiteralExpression)args.argumentAt(0)).getValue(),
				(XSDateTime)((LiteralExpression)args.argumentAt(1)).getValue());
			return new LiteralExpression(result);
		}

		return null;
	}
	
}
