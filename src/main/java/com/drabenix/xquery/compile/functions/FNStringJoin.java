/*
 * Folds fn:string-join when both arguments are static by appending the items of the first argument
 * in order to a new XSString, with the separator between neighbouring items. An empty first
 * argument gives the zero-length string literal, and a single item is returned as it is. A dynamic
 * argument returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNStringJoin implements Simplifier {

	public static final QName NAME = new QName(Namespaces.FN_URI,
			new CharString("string-join"));

	private static final FNStringJoin INSTANCE = new FNStringJoin();

	public static FNStringJoin getInstance() {
		return INSTANCE;
	}

	private FNStringJoin() {
	}

	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments.getCount() == 2 : "FNStringJoin::simplify: arguments count != 2.";
		if (arguments.isStatic()) {
			Sequence argument1 = arguments.argumentAt(0);
			if (argument1 == Expression.EMPTY)
				return LiteralExpression.ZERO_LENGTH_STRING;
			int count = argument1.getCount();
			if (count == 1)
				return argument1;
			assert arguments.argumentAt(1).getCount() == 1 : "FNStringJoin::simplify: argument2 count != 1.";
			XSString buffer = new XSString();
			XSString separator = (XSString) ((LiteralExpression) arguments
					.argumentAt(1)).getValue();
			// A zero-length separator is set to null, so the loop only appends items; for example,
			// items a, b, c with separator "-" build a, a-, a-b, a-b-, a-b-c.
			if (separator.getLength() == 0)
				separator = null;
			for (int i = 0; i < count; i++) {
				if (separator != null && i > 0) {
					Strings.concat(buffer, buffer, separator);
				}
				// Each item is read as a LiteralExpression holding an XSString, so every item must
				// already be a string literal.
				Strings.concat(buffer, buffer, (XSString) ((LiteralExpression)
						argument1.itemAt(i)).getValue());
			}
			return new LiteralExpression(buffer);
		} else {
			return null;
		}
	}
}
