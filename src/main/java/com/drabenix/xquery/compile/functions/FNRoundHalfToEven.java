/*
 * Folds fn:round-half-to-even at compile time when the value and the optional precision are both
 * static literals. The result is a fresh value of the argument's basic type from
 * TypedValueFactory, filled by the matching Numerics.roundHalfToEven overload with or without the
 * precision. Double goes to the XSDouble overload, decimal and integer to the XSDecimal overload,
 * and every other type to the XSFloat overload. Without a precision, types other than decimal,
 * double and float return the argument unchanged.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNRoundHalfToEven implements Simplifier {

	public static final QName NAME = new QName(Namespaces.FN_URI,
			new CharString("round-half-to-even"));

	private static final FNRoundHalfToEven INSTANCE = new FNRoundHalfToEven();

	public static FNRoundHalfToEven getInstance() {
		return INSTANCE;
	}

	private FNRoundHalfToEven() {
	}

	public Sequence simplify(ArgumentList arguments) {
		assert arguments != null : "FNRoundHalfToEven::simplify(): expression is null.";
		Sequence arg = arguments.argumentAt(0);
		// The precision is optional; null means the one-argument form and selects the overloads
		// that take no precision.
		Sequence precisionArg = arguments.getCount() == 2 ? arguments
				.argumentAt(1) : null;
		if (arg == Expression.EMPTY)
			return Expression.EMPTY;
		assert arg.getCount() == 1 : "FNRoundHalfToEven::simplify(): argument count != 1.";
		assert (precisionArg == null || precisionArg.getCount() == 1) : "FNRoundHalfToEven::simplify(): scale count != 1.";
		// A dynamic value or a dynamic precision either one keeps the call for runtime.
		if (!arg.isStatic() || precisionArg != null && !precisionArg.isStatic())
			return null;
		XSInteger precision = precisionArg == null ? null : (XSInteger) ((LiteralExpression) precisionArg)
				.getValue();
		// For example, an integer value with precision -1 has type 33 and a non-null precision, so
		// it enters the branch and uses the XSDecimal overload; the same integer with no precision
		// skips the branch and is returned as it is.
		int basicType = arg.getSequenceType().getItemType().getBasicType();
		// 17 = decimal, 18 = double, 22 = float, 33 = integer
		if (basicType == 17
				|| basicType == 18
				|| basicType == 22 || precision != null) {
			XSNumeric result = (XSNumeric) TypedValueFactory.typedValueFor(basicType);
			XSNumeric validatingTarget = 
				(XSNumeric)((LiteralExpression) arg).getValue();
			if (basicType == 18)
				if (precision != null)
					Numerics.roundHalfToEven((XSDouble) result, (XSDouble) 
						validatingTarget, precision);
				else
					Numerics.roundHalfToEven((XSDouble) result, (XSDouble)
						validatingTarget);
			else if (basicType == 17
					|| basicType == 33)
				if (precision != null)
					Numerics
							.roundHalfToEven((XSDecimal) result, (XSDecimal)
								validatingTarget, precision);
				else
					Numerics.roundHalfToEven((XSDecimal) result, (XSDecimal)
							validatingTarget);
			else if (precision != null)
				Numerics.roundHalfToEven((XSFloat) result, (XSFloat)
					validatingTarget, precision);
			else
				Numerics.roundHalfToEven((XSFloat) result, (XSFloat)
					validatingTarget);
			return new LiteralExpression(result);
		} else {
			return arg;
		}
	}
}
