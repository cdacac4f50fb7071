package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.functions.Simplifier;

/** Subtracts an xs:dateTime from an xs:dateTime and 
 *	returns the dayTimeDuration between them.
 */
public class FNSubtractDateTimesYieldingDayTimeDuration implements Simplifier
{
	/** The function name. */
	public static final QName NAME =
		new QName(Namespaces.FN_URI, new CharString("subtract-dateTimes-yielding-dayTimeDuration"));

	/** Singular instance. */
	private static final FNSubtractDateTimesYieldingDayTimeDuration INSTANCE =
		new FNSubtractDateTimesYieldingDayTimeDuration();

	/** Returns the singular instance.
	 *  @return Always returns the same instance.
	 */
	public static FNSubtractDateTimesYieldingDayTimeDuration getInstance()
	{
		return INSTANCE;
	}

	/** Singular constructor.	Hidden. */
	private FNSubtractDateTimesYieldingDayTimeDuration()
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
		// Exactly two arguments are expected.
		assert (args.getCount() == 2): "FNSubtractDateTimesYieldingDayTimeDuration::simiplify: arguments count != 2.";

		if (args.isStatic())
		{
			// Static arguments are assumed to be single dateTime literals; an empty argument is
			// left for run time, as it would break the casts below.
			if (args.argumentAt(0).getCount() == 0 || args.argumentAt(1).getCount() == 0)
			{
				return null;
			}
			assert (args.argumentAt(0).getCount() == 1): "FNSubtractDateTimesYieldingDayTimeDuration::simiplify: argument1 count != 1.";
			assert (args.argumentAt(1).getCount() == 1): "FNSubtractDateTimesYieldingDayTimeDuration::simiplify: argument2 count != 1.";

			XSDayTimeDuration result = new XSDayTimeDuration();
			// The second dateTime is subtracted from the first, and the day-time difference is
			// folded into one literal.
			Dates.subtract(
				result,
				(XSDateTime)((LiteralExpression)args.argumentAt(0)).getValue(),
				(XSDateTime)((LiteralExpression)args.argumentAt(1)).getValue());
			return new LiteralExpression(result);
		}

		// With a non-static argument the subtraction is left for run time.
		return null;
	}
	
}
