/*
 * Folds fn:get-day-from-date for a static date literal into an xs:integer literal, maps the empty
 * expression to itself, and returns null for dynamic input.
 */
package com.drabenix.xquery.compile.functions;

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

public class FNGetDayFromDate implements Simplifier {
	public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("get-day-from-date"));

    private static final FNGetDayFromDate INSTANCE = new FNGetDayFromDate();
    
    public static FNGetDayFromDate getInstance () {
	    return INSTANCE;
	  }

	private FNGetDayFromDate () {
	}
    
    /**
     * The count-of-one assertion only applies after the EMPTY identity check, so an empty argument
     * never reaches it. A static argument is assumed to be a LiteralExpression holding an XSDate.
     */
    public Sequence simplify (final ArgumentList arguments) {
    	
    	assert arguments.getCount() == 1 : "FNGetDayFromDate::simplify: arguments count != 1.";
        
		final Sequence argument = arguments.argumentAt (0);
		if (argument == Expression.EMPTY) {
			return Expression.EMPTY;
		}
		
	    assert argument.getCount() == 1: "FNGetDayFromDate:simplify: argument count != 1";
		if (argument.isStatic()) {
			XSDate date = (XSDate)((LiteralExpression)argument).getValue();
			XSInteger day = new XSInteger();
			// getDay writes into the supplied XSInteger instead of returning a value, so a fresh
			// integer is needed for each call.
			date.getDay(day);
			return new LiteralExpression(day);
		}
		else {
			return null;
		}
	}
}
