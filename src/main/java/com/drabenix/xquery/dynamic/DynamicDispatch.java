/*
 * Performs arithmetic (+, -, *, div, mod and unary minus) on atomic values whose types are known
 * only at run time, returning a new TypedValue for each call. Each binary entry point first
 * returns a fresh XSDouble when either operand is empty. It then uses the two type ids to choose
 * between numeric arithmetic and date or duration arithmetic. Numeric pairs are brought to a
 * common type through promote and handed to Numerics. Other pairs go to addDates, subtractDates,
 * multiplyDates or divideDates, which call Dates and answer null for unsupported pairs so the
 * caller can report a mismatch.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSAnyAtomicType;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;

/**
 * Runtime arithmetic on operands whose types are only known at execution time.
 * Type ids used: 14 date, 15 dateTime, 16 dayTimeDuration, 17 decimal, 18 double,
 * 22 float, 33 integer, 49 time, 55 yearMonthDuration.
 */
public class DynamicDispatch {
	/**
	 * Describes this class for the codegen layer; the MethodInfo constants below are built from
	 * it, so it has to be initialised first, which the textual order of Java static initialisers
	 * ensures.
	 */
	public static final ClassInfo CLASS = new ClassInfo(DynamicDispatch.class);
	/**
	 * Each descriptor names a public static method of this class with its parameter types and
	 * return type; the name strings and class arrays must stay in step with the signatures below,
	 * since the compiler does not check a method name held in a string.
	 */
	public static final MethodInfo ADD
		= new MethodInfo(CLASS, "addUnknowns", new Class[] { TypedValue.class, TypedValue.class }, TypedValue.class);
	public static final MethodInfo SUBTRACT
		= new MethodInfo(CLASS, "subtractUnknowns", new Class[] { TypedValue.class, TypedValue.class }, TypedValue.class);
	public static final MethodInfo MULTIPLY
		= new MethodInfo(CLASS, "multiplyUnknowns", new Class[] { TypedValue.class, TypedValue.class }, TypedValue.class);
	/**
	 * Division alone carries a third, primitive int parameter (Integer.TYPE is int.class),
	 * matching the targetType argument of divideUnknowns.
	 */
	public static final MethodInfo DIVIDE
		= new MethodInfo(
			CLASS,
			"divideUnknowns",
			new Class[] { TypedValue.class, TypedValue.class, Integer.TYPE },
			TypedValue.class);
	public static final MethodInfo REMAINDER
		= new MethodInfo(CLASS, "remainderUnknowns", new Class[] { TypedValue.class, TypedValue.class }, TypedValue.class);
	/**
	 * Unary negation takes one operand, so a single parameter class is passed here instead of an
	 * array.
	 */
	public static final MethodInfo NEGATE = new MethodInfo(CLASS, "negateUnknown", TypedValue.class, TypedValue.class);


	/**
	 * The REMAINDER descriptor lists only two operands, so it matches this overload, which
	 * supplies the DynamicContext singleton as the runtime.
	 */
	public static TypedValue remainderUnknowns(TypedValue left, TypedValue right) throws TLException {
		return remainderUnknowns(DynamicContext.getInstance(), left, right);
	}

	/**
	 * Unlike the other binary operations, a type mismatch here is raised through runtime.error
	 * rather than logged, and there is no date fallback; if error returns, a fresh XSDouble is the
	 * result.
	 */
	public static TypedValue remainderUnknowns(QueryRuntime runtime, TypedValue left, TypedValue right) throws TLException {

		TypedValue result = null;
		// An empty operand short-circuits before any type id is read, yielding a newly constructed
		// XSDouble rather than null.
		if (left.isEmpty() || right.isEmpty()) {
			return new XSDouble();
		}

		int typeIdLeft = left.getTypeId();
		int typeIdRight = right.getTypeId();
		boolean leftNumeric = AnalysisTools.isNumeric(typeIdLeft, runtime);
		boolean rightNumeric = AnalysisTools.isNumeric(typeIdRight, runtime);
		boolean isNumericArithmetic = leftNumeric && rightNumeric;
		boolean leftUnknown = AnalysisTools.isUntyped(typeIdLeft);
		boolean rightUnknown = AnalysisTools.isUntyped(typeIdRight);
		// Arithmetic counts as numeric when both sides are numeric, or when an untyped side meets
		// a numeric or another untyped side; an untyped value next to a date leaves this false.
		isNumericArithmetic =
			isNumericArithmetic
				|| leftNumeric && rightUnknown
				|| rightNumeric && leftUnknown
				|| leftUnknown && rightUnknown;

		if (isNumericArithmetic) {
			// Any untyped operand forces double arithmetic: both sides pass through promote, so
			// untyped "7" mod integer 2 becomes a double-by-double remainder stored in an
			// XSDouble.
			if (leftUnknown || rightUnknown) {
				result = Numerics.remainder(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
				return result;
			}

			// The chain tests the widest type first: double, then float, then an all-integer pair,
			// then decimal, and the other operand is promoted to the chosen type. Here double and
			// float are compared by exact id, so float 1.5 mod decimal 1 takes the left-float
			// branch with the decimal cast to float.
			if (typeIdLeft == 18) {
				result = Numerics.remainder(new XSDouble(), (XSDouble) left, (XSDouble) promote(right, 18));
			}
			else if (typeIdRight == 18) {
				result = Numerics.remainder(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) right);
			}
			else if (typeIdLeft == 22) {
				result = Numerics.remainder(new XSFloat(), (XSFloat) left, (XSFloat) promote(right, 22));
			}
			else if (typeIdRight == 22) {
				result = Numerics.remainder(new XSFloat(), (XSFloat) promote(left, 22), (XSFloat) right);
			}
			else if (
				AnalysisTools.subClassOf(typeIdLeft, 33, DynamicContext.getInstance())
					&& AnalysisTools.subClassOf(typeIdRight, 33, DynamicContext.getInstance())) {
				// Two integer-derived operands keep an XSInteger result with no promotion, and
				// this test sits before the decimal tests so two integers reach it first.
				result = Numerics.remainder(new XSInteger(), (XSInteger) left, (XSInteger) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 17, DynamicContext.getInstance())) {
				result = Numerics.remainder(new XSDecimal(), (XSDecimal) left, (XSDecimal) promote(right, 17));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 17, DynamicContext.getInstance())) {
				result = Numerics.remainder(new XSDecimal(), (XSDecimal) promote(left, 17), (XSDecimal) right);
			}
			else {
				// Reached when both sides are numeric but no test above matched; both are cast to
				// double.
				result = Numerics.remainder(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
			}
		}
		else {
			// The report carries each operand's string form and its type name, looked up in
			// DataTypes.NAMES by type id.
			runtime.error(
				DynamicException.dynamicArithmeticMismatch(
					"div",
					left.toString(),
					DataTypes.NAMES[typeIdLeft].toString(),
					right.toString(),
					DataTypes.NAMES[typeIdRight].toString()));
			result = new XSDouble();
		}
		return result;
	}

	/**
	 * targetType is not interpreted here; it is forwarded unchanged to Numerics.divide, or to
	 * divideDates for durations.
	 */
	public static TypedValue divideUnknowns(TypedValue left, TypedValue right, int targetType) throws TLException {
		TypedValue result = null;
		if (left.isEmpty() || right.isEmpty()) {
			return new XSDouble();
		}

		int typeIdLeft = left.getTypeId();
		int typeIdRight = right.getTypeId();
		boolean leftNumeric = AnalysisTools.isNumeric(typeIdLeft, DynamicContext.getInstance());
		boolean rightNumeric = AnalysisTools.isNumeric(typeIdRight, DynamicContext.getInstance());
		boolean isNumericArithmetic = leftNumeric && rightNumeric;
		boolean leftUnknown = AnalysisTools.isUntyped(typeIdLeft);
		boolean rightUnknown = AnalysisTools.isUntyped(typeIdRight);
		isNumericArithmetic =
			isNumericArithmetic
				|| leftNumeric && rightUnknown
				|| rightNumeric && leftUnknown
				|| leftUnknown && rightUnknown;

		if (isNumericArithmetic) {
			if (leftUnknown || rightUnknown) {
				result =
					Numerics.divide(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18), targetType);
				return result;
			}

			// The double and float tests here use subClassOf, so ids derived from double or float
			// also match, not only 18 and 22 themselves.
			if (AnalysisTools.subClassOf(typeIdLeft, 18, DynamicContext.getInstance())) {
				result = Numerics.divide(new XSDouble(), (XSDouble) left, (XSDouble) promote(right, 18), targetType);
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 18, DynamicContext.getInstance())) {
				result = Numerics.divide(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) right, targetType);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 22, DynamicContext.getInstance())) {
				result = Numerics.divide(new XSFloat(), (XSFloat) left, (XSFloat) promote(right, 22), targetType);
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 22, DynamicContext.getInstance())) {
				result = Numerics.divide(new XSFloat(), (XSFloat) promote(left, 22), (XSFloat) right, targetType);
			}
			else if (
				AnalysisTools.subClassOf(typeIdLeft, 33, DynamicContext.getInstance())
					&& AnalysisTools.subClassOf(typeIdRight, 33, DynamicContext.getInstance())) {
				// Dividing two integers writes into a new XSDecimal, not an XSInteger, so integer
				// 7 div integer 2 is computed as a decimal.
				result = Numerics.divide(new XSDecimal(), (XSInteger) left, (XSInteger) right, targetType);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 17, DynamicContext.getInstance())) {
				result = Numerics.divide(new XSDecimal(), (XSDecimal) left, (XSDecimal) promote(right, 17), targetType);
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 17, DynamicContext.getInstance())) {
				result = Numerics.divide(new XSDecimal(), (XSDecimal) promote(left, 17), (XSDecimal) right, targetType);
			}
			else {
				result =
					Numerics.divide(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18), targetType);
			}
		}
		else {
			// Non-numeric pairs are tried as duration division; a null reply means no rule covers
			// the pair, which is logged through DynamicUtility.log and replaced by a fresh
			// XSDouble.
			result = divideDates(left, typeIdLeft, right, typeIdRight, targetType);
			if (null == result) {
				DynamicUtility.log(
						2,
					DynamicException.dynamicArithmeticMismatch(
						"div",
						left.toString(),
						DataTypes.NAMES[typeIdLeft].toString(),
						right.toString(),
						DataTypes.NAMES[typeIdRight].toString()));
				result = new XSDouble();
			}
		}
		return result;
	}

	/**
	 * Numeric operands follow the same promotion ladder as addUnknowns; a duration paired with a
	 * number goes through multiplyDates instead.
	 */
	public static TypedValue multiplyUnknowns(TypedValue left, TypedValue right) throws TLException {
		TypedValue result = null;
		if (left.isEmpty() || right.isEmpty()) {
			return new XSDouble();
		}

		int typeIdLeft = left.getTypeId();
		int typeIdRight = right.getTypeId();
		boolean leftNumeric = AnalysisTools.isNumeric(typeIdLeft, DynamicContext.getInstance());
		boolean rightNumeric = AnalysisTools.isNumeric(typeIdRight, DynamicContext.getInstance());
		boolean isNumericArithmetic = leftNumeric && rightNumeric;
		boolean leftUnknown = AnalysisTools.isUntyped(typeIdLeft);
		boolean rightUnknown = AnalysisTools.isUntyped(typeIdRight);
		isNumericArithmetic =
			isNumericArithmetic
				|| leftNumeric && rightUnknown
				|| rightNumeric && leftUnknown
				|| leftUnknown && rightUnknown;

		if (isNumericArithmetic) {
			if (leftUnknown || rightUnknown) {
				result = Numerics.multiply(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
				return result;
			}

			// The first matching test fixes the result type, so double 2.0 * decimal 3 promotes
			// the decimal to double and yields an XSDouble.
			if (AnalysisTools.subClassOf(typeIdLeft, 18, DynamicContext.getInstance())) {
				result = Numerics.multiply(new XSDouble(), (XSDouble) left, (XSDouble) promote(right, 18));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 18, DynamicContext.getInstance())) {
				result = Numerics.multiply(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 22, DynamicContext.getInstance())) {
				result = Numerics.multiply(new XSFloat(), (XSFloat) left, (XSFloat) promote(right, 22));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 22, DynamicContext.getInstance())) {
				result = Numerics.multiply(new XSFloat(), (XSFloat) promote(left, 22), (XSFloat) right);
			}
			else if (
				AnalysisTools.subClassOf(typeIdLeft, 33, DynamicContext.getInstance())
					&& AnalysisTools.subClassOf(typeIdRight, 33, DynamicContext.getInstance())) {
				// Two integer-derived operands multiply into an XSInteger without promotion, so 6
				// * 7 stays an integer.
				result = Numerics.multiply(new XSInteger(), (XSInteger) left, (XSInteger) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 17, DynamicContext.getInstance())) {
				result = Numerics.multiply(new XSDecimal(), (XSDecimal) left, (XSDecimal) promote(right, 17));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 17, DynamicContext.getInstance())) {
				result = Numerics.multiply(new XSDecimal(), (XSDecimal) promote(left, 17), (XSDecimal) right);
			}
			else {
				result = Numerics.multiply(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
			}
		}
		else {
			// multiplyDates returns null for any pair that is neither a duration with a number nor
			// a decimal or integer with a duration.
			result = multiplyDates(left, typeIdLeft, right, typeIdRight);
			if (null == result) {
				DynamicUtility.log(
						2,
					DynamicException.dynamicArithmeticMismatch(
						"*",
						left.toString(),
						DataTypes.NAMES[typeIdLeft].toString(),
						right.toString(),
						DataTypes.NAMES[typeIdRight].toString()));
				result = new XSDouble();
			}
		}
		return result;
	}

	public static TypedValue addUnknowns(TypedValue left, TypedValue right) throws TLException {
		TypedValue result = null;
		if (left.isEmpty() || right.isEmpty()) {
			return new XSDouble();
		}

		int typeIdLeft = left.getTypeId();
		int typeIdRight = right.getTypeId();
		boolean leftNumeric = AnalysisTools.isNumeric(typeIdLeft, DynamicContext.getInstance());
		boolean rightNumeric = AnalysisTools.isNumeric(typeIdRight, DynamicContext.getInstance());
		boolean isNumericArithmetic = leftNumeric && rightNumeric;
		boolean leftUnknown = AnalysisTools.isUntyped(typeIdLeft);
		boolean rightUnknown = AnalysisTools.isUntyped(typeIdRight);
		isNumericArithmetic =
			isNumericArithmetic
				|| leftNumeric && rightUnknown
				|| rightNumeric && leftUnknown
				|| leftUnknown && rightUnknown;

		if (isNumericArithmetic) {
			// An untyped operand always leads to double arithmetic, even when the other side is an
			// integer or decimal.
			if (leftUnknown || rightUnknown) {
				result = Numerics.add(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
				return result;
			}

			// Example: integer 2 + float 1.5 misses both double tests and the left-float test,
			// then matches the right-float test, where promote casts the 2 to float, so the sum is
			// an XSFloat.
			if (AnalysisTools.subClassOf(typeIdLeft, 18, DynamicContext.getInstance())) {
				result = Numerics.add(new XSDouble(), (XSDouble) left, (XSDouble) promote(right, 18));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 18, DynamicContext.getInstance())) {
				result = Numerics.add(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 22, DynamicContext.getInstance())) {
				result = Numerics.add(new XSFloat(), (XSFloat) left, (XSFloat) promote(right, 22));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 22, DynamicContext.getInstance())) {
				result = Numerics.add(new XSFloat(), (XSFloat) promote(left, 22), (XSFloat) right);
			}
			else if (
				AnalysisTools.subClassOf(typeIdLeft, 33, DynamicContext.getInstance())
					&& AnalysisTools.subClassOf(typeIdRight, 33, DynamicContext.getInstance())) {
				result = Numerics.add(new XSInteger(), (XSInteger) left, (XSInteger) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 17, DynamicContext.getInstance())) {
				result = Numerics.add(new XSDecimal(), (XSDecimal) left, (XSDecimal) promote(right, 17));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 17, DynamicContext.getInstance())) {
				result = Numerics.add(new XSDecimal(), (XSDecimal) promote(left, 17), (XSDecimal) right);
			}
			else {
				result = Numerics.add(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
			}
		}
		else {
			// Non-numeric pairs try date and duration addition; when addDates answers null the
			// mismatch is logged and a fresh XSDouble takes its place.
			result = addDates(left, typeIdLeft, right, typeIdRight);
			if (null == result) {
				DynamicUtility.log(
						2,
					DynamicException.dynamicArithmeticMismatch(
						"+",
						left.toString(),
						DataTypes.NAMES[typeIdLeft].toString(),
						right.toString(),
						DataTypes.NAMES[typeIdRight].toString()));
				result = new XSDouble();
			}
		}
		return result;
	}

	/**
	 * Mirrors addUnknowns, except that non-numeric pairs go to subtractDates, where operand order
	 * matters.
	 */
	public static TypedValue subtractUnknowns(TypedValue left, TypedValue right) throws TLException {
		TypedValue result = null;
		if (left.isEmpty() || right.isEmpty()) {
			return new XSDouble();
		}

		int typeIdLeft = left.getTypeId();
		int typeIdRight = right.getTypeId();
		boolean leftNumeric = AnalysisTools.isNumeric(typeIdLeft, DynamicContext.getInstance());
		boolean rightNumeric = AnalysisTools.isNumeric(typeIdRight, DynamicContext.getInstance());
		boolean isNumericArithmetic = leftNumeric && rightNumeric;
		boolean leftUnknown = AnalysisTools.isUntyped(typeIdLeft);
		boolean rightUnknown = AnalysisTools.isUntyped(typeIdRight);
		isNumericArithmetic =
			isNumericArithmetic
				|| leftNumeric && rightUnknown
				|| rightNumeric && leftUnknown
				|| leftUnknown && rightUnknown;

		if (isNumericArithmetic) {
			if (leftUnknown || rightUnknown) {
				result =
					Numerics.subtract(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
				return result;
			}

			if (AnalysisTools.subClassOf(typeIdLeft, 18, DynamicContext.getInstance())) {
				result = Numerics.subtract(new XSDouble(), (XSDouble) left, (XSDouble) promote(right, 18));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 18, DynamicContext.getInstance())) {
				result = Numerics.subtract(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 22, DynamicContext.getInstance())) {
				result = Numerics.subtract(new XSFloat(), (XSFloat) left, (XSFloat) promote(right, 22));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 22, DynamicContext.getInstance())) {
				result = Numerics.subtract(new XSFloat(), (XSFloat) promote(left, 22), (XSFloat) right);
			}
			else if (
				AnalysisTools.subClassOf(typeIdLeft, 33, DynamicContext.getInstance())
					&& AnalysisTools.subClassOf(typeIdRight, 33, DynamicContext.getInstance())) {
				// Two integer-derived operands subtract into an XSInteger, skipping promotion.
				result = Numerics.subtract(new XSInteger(), (XSInteger) left, (XSInteger) right);
			}
			else if (AnalysisTools.subClassOf(typeIdLeft, 17, DynamicContext.getInstance())) {
				result = Numerics.subtract(new XSDecimal(), (XSDecimal) left, (XSDecimal) promote(right, 17));
			}
			else if (AnalysisTools.subClassOf(typeIdRight, 17, DynamicContext.getInstance())) {
				result = Numerics.subtract(new XSDecimal(), (XSDecimal) promote(left, 17), (XSDecimal) right);
			}
			else {
				result =
					Numerics.subtract(new XSDouble(), (XSDouble) promote(left, 18), (XSDouble) promote(right, 18));
			}
		}
		else {
			// A null from subtractDates covers pairs such as a duration minus a date, which have
			// no rule there.
			result = subtractDates(left, typeIdLeft, right, typeIdRight);
			if (null == result) {
				DynamicUtility.log(
						2,
					DynamicException.dynamicArithmeticMismatch(
						"-",
						left.toString(),
						DataTypes.NAMES[typeIdLeft].toString(),
						right.toString(),
						DataTypes.NAMES[typeIdRight].toString()));
				result = new XSDouble();
			}
		}
		return result;
	}

	/**
	 * A duration divided by a number, or by a duration of the same kind (giving a decimal), is
	 * handled; every other pair returns null so the caller can report the mismatch. An integer
	 * right operand is cast directly to XSDecimal, which relies on XSInteger being usable as an
	 * XSDecimal; a float divisor is first converted to double by TypedValueFactory.
	 */
	public static TypedValue divideDates(TypedValue left, int typeIdLeft, TypedValue right, int typeIdRight, int targetType)
		throws TLException {
		TypedValue result = null;
		// Only a dayTimeDuration (16) or a yearMonthDuration (55) on the left can be divided; any
		// other left id leaves result null.
		switch (typeIdLeft) {
			case 16 :
				if (typeIdRight == 17 || typeIdRight == 33) {
					result = new XSDayTimeDuration();
					Dates.divide((XSDayTimeDuration) result, (XSDayTimeDuration) left, (XSDecimal) right, targetType);
				}
				else if (typeIdRight == 18 || typeIdRight == 22) {
					result = new XSDayTimeDuration();
					// typedValueFor(18, right) builds a double from the float or double divisor;
					// targetType is not passed to Dates.divide on this path.
					Dates.divide((XSDayTimeDuration) result, (XSDayTimeDuration) left, (XSDouble) TypedValueFactory.typedValueFor(18, right));
				}
				else if (typeIdRight == 16) {
					result = new XSDecimal();
					Dates.divide((XSDecimal) result, (XSDayTimeDuration) left, (XSDayTimeDuration) right, targetType);
				}
				break;
			case 55 :
				if (typeIdRight == 17 || typeIdRight == 33) {
					result = new XSYearMonthDuration();
					Dates.divide((XSYearMonthDuration) result, (XSYearMonthDuration) left, (XSDecimal) right, targetType);
				}
				else if (typeIdRight == 18 || typeIdRight == 22) {
					result = new XSYearMonthDuration();
					Dates.divide((XSYearMonthDuration) result, (XSYearMonthDuration) left, (XSDouble) TypedValueFactory.typedValueFor(18, right));
				}
				else if (typeIdRight == 55) {
					result = new XSDecimal();
					Dates.divide((XSDecimal) result, (XSYearMonthDuration) left, (XSYearMonthDuration) right, targetType);
				}
		}
		return result;
	}

	/**
	 * Duration times number keeps the duration's kind. A float multiplier is converted to double
	 * first, a double is cast directly, and integers and decimals are both cast to XSDecimal.
	 */
	public static TypedValue multiplyDates(TypedValue left, int typeIdLeft, TypedValue right, int typeIdRight) throws TLException {
		XSDuration result = null;
		switch (typeIdLeft) {
			case 16 :
				if (typeIdRight == 17 || typeIdRight == 33) {
					result = new XSDayTimeDuration();
					Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) left, (XSDecimal) right);
				}
				else if (typeIdRight == 18) {
					result = new XSDayTimeDuration();
					Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) left, (XSDouble) right);
				}
				else if (typeIdRight == 22) {
					result = new XSDayTimeDuration();
					XSDouble right_prom = (XSDouble) TypedValueFactory.typedValueFor(18, right);
					Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) left, right_prom);
				}
				break;

			case 55 :
				if (typeIdRight == 17 || typeIdRight == 33) {
					result = new XSYearMonthDuration();
					Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) left, (XSDecimal) right);
				}
				else if (typeIdRight == 18) {
					result = new XSYearMonthDuration();
					Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) left, (XSDouble) right);
				}
				else if (typeIdRight == 22) {
					result = new XSYearMonthDuration();
					XSDouble right_prom = (XSDouble) TypedValueFactory.typedValueFor(18, right);
					Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) left, right_prom);
				}
				break;

			// A decimal or integer on the left with a duration on the right is handled by passing
			// the duration first to Dates.multiply. With a double or float on the left, no case
			// matches and the result stays null.
			case 17 :
			case 33 :
				switch (typeIdRight) {
					case 16 :
						result = new XSDayTimeDuration();
						Dates.multiply((XSDayTimeDuration) result, (XSDayTimeDuration) right, (XSDecimal) left);
						break;
					case 55 :
						result = new XSYearMonthDuration();
						Dates.multiply((XSYearMonthDuration) result, (XSYearMonthDuration) right, (XSDecimal) left);
						break;
				}
		}
		return result;
	}

	/**
	 * The outer switch is on the right operand's id, so the subtrahend decides which left types
	 * are accepted; a duration on the left of a date has no case and yields null.
	 */
	public static TypedValue subtractDates(TypedValue left, int typeIdLeft, TypedValue right, int typeIdRight) {
		XSAnyAtomicType result = null;
		switch (typeIdRight) {
			case 16 :
				switch (typeIdLeft) {
					case 14 :
						result = new XSDate();
						Dates.subtract((XSDate) result, (XSDate) left, (XSDayTimeDuration) right);
						break;
					case 15 :
						result = new XSDateTime();
						Dates.subtract((XSDateTime) result, (XSDateTime) left, (XSDayTimeDuration) right);
						break;
					case 16 :
						result = new XSDayTimeDuration();
						Dates.subtract((XSDayTimeDuration) result, (XSDayTimeDuration) left, (XSDayTimeDuration) right);
						break;
					case 49 :
						result = new XSTime();
						Dates.subtract((XSTime) result, (XSTime) left, (XSDayTimeDuration) right);
						break;

				}
				break;
			// Subtracting two values of the same date, dateTime or time type gives a
			// dayTimeDuration; a different left type returns null.
			case 14 :
				if (typeIdLeft == 14) {
					result = new XSDayTimeDuration();
					Dates.subtract((XSDayTimeDuration) result, (XSDate) left, (XSDate) right);
				}
				break;
			case 15 :
				if (typeIdLeft == 15) {
					result = new XSDayTimeDuration();
					Dates.subtract((XSDayTimeDuration) result, (XSDateTime) left, (XSDateTime) right);
				}
				break;
			case 49 :
				if (typeIdLeft == 49) {
					result = new XSDayTimeDuration();
					Dates.subtract((XSDayTimeDuration) result, (XSTime) left, (XSTime) right);
				}
				break;
			// A yearMonthDuration can be taken from a date, a dateTime or another
			// yearMonthDuration, but not from a time.
			case 55 :
				switch (typeIdLeft) {
					case 14 :
						result = new XSDate();
						Dates.subtract((XSDate) result, (XSDate) left, (XSYearMonthDuration) right);
						break;
					case 15 :
						result = new XSDateTime();
						Dates.subtract((XSDateTime) result, (XSDateTime) left, (XSYearMonthDuration) right);
						break;
					case 55 :
						result = new XSYearMonthDuration();
						Dates.subtract((XSYearMonthDuration) result, (XSYearMonthDuration) left, (XSYearMonthDuration) right);
						break;
				}
				break;
		}
		// The cast is needed because result is declared as XSAnyAtomicType; a null result passes
		// through unchanged.
		return (TypedValue) result;
	}

	/**
	 * Addition accepts a point in time and a duration in either order. The outer switch on the
	 * right id therefore has cases both for durations (16, 55) and for date, dateTime and time.
	 * Each result takes the non-duration operand's type, or the durations' type when both are
	 * durations.
	 */
	public static TypedValue addDates(TypedValue left, int typeIdLeft, TypedValue right, int typeIdRight) {
		XSAnyAtomicType result = null;
		switch (typeIdRight) {
			case 16 :
				switch (typeIdLeft) {
					case 14 :
						result = new XSDate();
						Dates.add((XSDate) result, (XSDate) left, (XSDayTimeDuration) right);
						break;
					case 15 :
						result = new XSDateTime();
						Dates.add((XSDateTime) result, (XSDateTime) left, (XSDayTimeDuration) right);
						break;
					case 16 :
						result = new XSDayTimeDuration();
						Dates.add((XSDayTimeDuration) result, (XSDayTimeDuration) left, (XSDayTimeDuration) right);
						break;
					case 49 :
						result = new XSTime();
						Dates.add((XSTime) result, (XSTime) left, (XSDayTimeDuration) right);
						break;
				}
				break;
			case 14 :
				switch (typeIdLeft) {
					case 16 :
						result = new XSDate();
						Dates.add((XSDate) result, (XSDayTimeDuration) left, (XSDate) right);
						break;
					case 55 :
						result = new XSDate();
						Dates.add((XSDate) result, (XSYearMonthDuration) left, (XSDate) right);
						break;
				}
				break;
			case 15 :
				switch (typeIdLeft) {
					case 16 :
						result = new XSDateTime();
						Dates.add((XSDateTime) result, (XSDayTimeDuration) left, (XSDateTime) right);
						break;
					case 55 :
						result = new XSDateTime();
						Dates.add((XSDateTime) result, (XSYearMonthDuration) left, (XSDateTime) right);
						break;
				}
				break;
			case 49 :
				// A time only accepts a dayTimeDuration on the left; a yearMonthDuration plus a
				// time has no rule and leaves null.
				if (typeIdLeft == 16) {
					result = new XSTime();
					Dates.add((XSTime) result, (XSDayTimeDuration) left, (XSTime) right);
				}
				break;
			case 55 :
				switch (typeIdLeft) {
					case 14 :
						result = new XSDate();
						Dates.add((XSDate) result, (XSDate) left, (XSYearMonthDuration) right);
						break;
					case 15 :
						result = new XSDateTime();
						Dates.add((XSDateTime) result, (XSDateTime) left, (XSYearMonthDuration) right);
						break;
					case 55 :
						result = new XSYearMonthDuration();
						Dates.add((XSYearMonthDuration) result, (XSYearMonthDuration) left, (XSYearMonthDuration) right);
						break;
				}
		}
		return (TypedValue) result;

	}

	/**
	 * Decimal, double and float ids are matched exactly. Other ids are checked for integer
	 * ancestry, then for untyped, which is cast to double. Anything else is reported through
	 * DynamicContext.error and, if that returns, answered with a fresh XSDouble.
	 */
	public static TypedValue negateUnknown(TypedValue val) throws TLException {
		TypedValue result = null;
		int typeIdRight = val.getTypeId();
		switch (typeIdRight) {
			case 17 :
				result = new XSDecimal();
				Numerics.negate((XSDecimal) result, (XSDecimal) val);
				break;
			case 18 :
				result = new XSDouble();
				Numerics.negate((XSDouble) result, (XSDouble) val);
				break;
			case 22 :
				result = new XSFloat();
				Numerics.negate((XSFloat) result, (XSFloat) val);
				break;
			default :
				// Every integer-derived type negates into a plain XSInteger, so the operand's
				// narrower subtype id is not kept in the result.
				if (AnalysisTools.subClassOf(typeIdRight, 33, DynamicContext.getInstance())) {
					result = new XSInteger();
					Numerics.negate((XSInteger) result, (XSInteger) val);
				}
				else if (AnalysisTools.isUntyped(typeIdRight)) {
					result = new XSDouble();
					Numerics.negate((XSDouble) result, (XSDouble) promote(val, 18));
				}
				else {
					DynamicContext.getInstance().error(
						TypeException.illegalArithmeticOperation("op:unary-minus", val.toString(), DataTypes.NAMES[typeIdRight].toString()));
					result = new XSDouble();
				}
				break;
		}
		return result;
	}

	/**
	 * Returns the operand object itself when its type already derives from desiredType. Otherwise
	 * it makes a value of desiredType through TypedValueFactory and fills it with castFrom using
	 * the DynamicContext singleton. Example: promote(integer 2, 18) builds a double and casts 2
	 * into it, while promote(double 2.0, 18) returns the same object.
	 */
	private static TypedValue promote(TypedValue val, int desiredType) throws TLException {
		TypedValue result;
		DynamicContext rtc = DynamicContext.getInstance();
		if (AnalysisTools.subClassOf(val.getTypeId(), desiredType, rtc)) {
			result = val;
		}
		else {
			result = TypedValueFactory.typedValueFor(desiredType);
			result.castFrom(rtc, val);
		}
		return result;
	}
}
