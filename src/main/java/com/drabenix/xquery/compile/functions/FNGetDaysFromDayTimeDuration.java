/*
 * Folds fn:get-days-from-dayTimeDuration for a static duration literal into an xs:integer literal
 * of its days component, and otherwise declines with null.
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

public class FNGetDaysFromDayTimeDuration implements Simplifier {

	public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("get-days-from-dayTimeDuration"));

	private static final FNGetDaysFromDayTimeDuration INSTANCE = new FNGetDaysFromDayTimeDuration();

	public static FNGetDaysFromDayTimeDuration getInstance () {
		return INSTANCE;
	}

	private FNGetDaysFromDayTimeDuration () {
	}

	/**
	 * Emptiness is tested by an item count of 0 rather than identity with Expression.EMPTY. With
	 * no arguments, or with a dynamic argument, the method returns null.
	 */
	public Sequence simplify (ArgumentList arguments) {
		if (arguments.getCount() > 0) {
			final Sequence argument = arguments.argumentAt(0);
			if (argument.getCount() == 0) {
				return Expression.EMPTY;
			}
			if (argument.isStatic())
			{
				XSDuration duration = (XSDuration)((LiteralExpression)argument).getValue();
				XSInteger days = new XSInteger();
				// getDays fills the XSInteger in place, and that value is then wrapped as the
				// result literal.
				duration.getDays(days);
				return new LiteralExpression(days);
			}
		}
		return null;
	}
}
