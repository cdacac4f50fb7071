/*
 * Folds fn:get-hours-from-time for a static time literal into an xs:integer literal, maps the
 * empty expression to itself, and returns null for dynamic input.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetHoursFromTime implements Simplifier {
	public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("get-hours-from-time"));

	private static final FNGetHoursFromTime INSTANCE = new FNGetHoursFromTime();

	public static FNGetHoursFromTime getInstance () {
		return INSTANCE;
	}

	private FNGetHoursFromTime () {
	}

	/**
	 * Only identity with Expression.EMPTY counts as empty, and any other argument is asserted to
	 * hold one item. A static argument is cast to LiteralExpression holding an XSTime.
	 */
	public Sequence simplify (final ArgumentList arguments) {
		assert arguments.getCount() == 1 : "FNGetHoursFromTime::simplify: arguments count is not 1.";
		final Sequence argument = arguments.argumentAt(0);
		if (argument == Expression.EMPTY) return Expression.EMPTY;

		assert argument.getCount() == 1 : "FNGetHoursFromTime::simplify: argument count is not 1.";
		if (argument.isStatic())
		{
			XSTime time = (XSTime)((LiteralExpression)argument).getValue();
			final XSInteger hours = new XSInteger();
			// getHour writes the hour into the fresh XSInteger, which becomes the folded result.
			time.getHour(hours);
			return new LiteralExpression(hours);
		}
		return null;
	}
}
