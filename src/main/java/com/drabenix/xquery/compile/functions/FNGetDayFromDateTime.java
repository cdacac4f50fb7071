/*
 * Folds fn:get-day-from-dateTime for a static dateTime literal into an xs:integer literal, maps
 * the empty expression to itself, and returns null for dynamic input.
 */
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

public class FNGetDayFromDateTime implements Simplifier {
	public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("get-day-from-dateTime"));

    private static final FNGetDayFromDateTime INSTANCE = new FNGetDayFromDateTime();
    
    public static FNGetDayFromDateTime getInstance () {
	    return INSTANCE;
	  }

	private FNGetDayFromDateTime () {
	}
    
    /**
     * Only identity with Expression.EMPTY counts as empty here, and any other argument must hold
     * exactly one item. A static argument is cast to LiteralExpression holding an XSDateTime.
     */
    public Sequence simplify (final ArgumentList arguments) {
    	
    	assert arguments.getCount() == 1 : "FNGetDayFromDateTime::simplify: arguments count != 1.";
        
		final Sequence argument = arguments.argumentAt (0);
		if (argument == Expression.EMPTY) {
			return Expression.EMPTY;
		}
		
	    assert argument.getCount() == 1: "FNGetDayFromDateTime::simplify: argument count != 1";
		if (argument.isStatic()) {
			XSDateTime dateTime = (XSDateTime)((LiteralExpression)argument).getValue();
			final XSInteger day = new XSInteger();
			// The day is written into the fresh XSInteger, which then becomes the folded literal.
			dateTime.getDay(day);
			return new LiteralExpression(day);
		}
		else {
			return null;
		}
	}
}
