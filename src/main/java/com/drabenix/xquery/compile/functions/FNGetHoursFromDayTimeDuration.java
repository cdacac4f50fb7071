/*
 * Folds fn:get-hours-from-dayTimeDuration for a static duration literal into an xs:integer literal
 * of its hours component, and otherwise declines with null.
 */
package com.drabenix.xquery.compile.functions;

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

public class FNGetHoursFromDayTimeDuration implements Simplifier {

	public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("get-hours-from-dayTimeDuration"));

	private static final FNGetHoursFromDayTimeDuration INSTANCE = new FNGetHoursFromDayTimeDuration();

	public static FNGetHoursFromDayTimeDuration getInstance () {
		return INSTANCE;
	}

	private FNGetHoursFromDayTimeDuration () {
	}

	/**
	 * An argument with no items yields Expression.EMPTY. No arguments at all, or a dynamic
	 * argument, yields null, and only a static argument is cast to an XSDuration literal.
	 */
	public Sequence simplify (ArgumentList arguments) {
		if (arguments.getCount() > 0) {
			final Sequence argument = arguments.argumentAt(0);
            if (argument.getCount() == 0) {
                return Expression.EMPTY;
            }
            if (argument.isStatic())
			{
				final XSDuration duration = (XSDuration)((LiteralExpression)argument).getValue();
				final XSInteger hours = new XSInteger();
				// getHours fills the XSInteger in place, and that value is wrapped as the result
				// literal.
				duration.getHours(hours);
				return new LiteralExpression(hours);
			}
		}
		return null;
	}
}
