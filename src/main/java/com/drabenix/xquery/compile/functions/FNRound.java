/*
 * Folds fn:round for a static decimal, double or float literal. It creates a fresh value of the
 * same basic type and lets the matching Numerics.round overload fill it from the literal. An empty
 * argument stays empty, a non-static argument returns null, and any other static type returns the
 * argument itself.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNRound implements Simplifier {

	public static final QName NAME = new QName(Namespaces.FN_URI,
			new CharString("round"));

	private static final FNRound INSTANCE = new FNRound();

	public static FNRound getInstance() {
		return INSTANCE;
	}

	private FNRound() {
	}

	public Sequence simplify(ArgumentList arguments) {
		assert arguments.getCount() == 1 : "FNRound::simplify(): arguments count != 1.";
		Sequence arg = arguments.argumentAt(0);
		// Identity comparison with Expression.EMPTY; only that constant is treated as empty, and
		// it is checked before the count assertion.
		if (arg == Expression.EMPTY)
			return Expression.EMPTY;
		assert arg.getCount() == 1 : "FNRound::simplify(): argument count != 1.";
		if (!arg.isStatic())
			return null;
		// The basic type chooses both the result value and the overload. For example, a double
		// literal 2.5 has type 18, gets a new XSDouble, and is passed to the XSDouble overload.
		int basicType = arg.getSequenceType().getItemType().getBasicType();
		// 17 = decimal, 18 = double, 22 = float
		if (basicType == 17
				|| basicType == 18
				|| basicType == 22) {
			// TypedValueFactory gives a new value of the argument's type to receive the rounded
			// number, so the result always has the same type as the source.
			XSNumeric result = (XSNumeric) TypedValueFactory.typedValueFor(basicType);
			XSNumeric validatingTarget = 
				(XSNumeric) ((LiteralExpression) arg).getValue();
			if (basicType == 18)
				Numerics.round((XSDouble) result, (XSDouble) validatingTarget);
			else if (basicType == 17)
				Numerics.round((XSDecimal) result, (XSDecimal) validatingTarget);
			else
				Numerics.round((XSFloat) result, (XSFloat) validatingTarget);
			return new LiteralExpression(result);
		} else {
			// Any other basic type, for example integer, is returned as it is.
			return arg;
		}
	}
}
