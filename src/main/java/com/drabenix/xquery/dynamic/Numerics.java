/*
 * Carries out XQuery arithmetic, rounding and comparison on numeric typed values of the decimal,
 * integer, float and double kinds, plus native long and int shortcuts. Nearly every operation
 * takes a caller-owned result object, fills it through attach, allocate or makeEmpty, and returns
 * that same object. The TypedValue entry points that take a result switch on its type id and cast
 * both arguments to the matching concrete type. Decimal and integer arithmetic parses each
 * operand's text into BigDecimal and writes back plain strings, while float and double use Java
 * primitive arithmetic. Rounding is done mostly by editing lexical characters in _round and
 * roundWithExponent. Decimal division and remainder by zero report through the current
 * DynamicContext, or throw when none exists, and the MethodInfo constants describe overload
 * signatures for the code generator.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.types.TypeException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.DynamicException;

import java.math.BigDecimal;

/**
 * All fields are static final constants and every method is static, so nothing is kept between
 * calls; results live in the objects callers pass in.
 */
public final class Numerics {

	/**
	 * Identifies this class to the MethodInfo descriptors below, each of which pairs it with a
	 * method name and parameter types.
	 */
	public static final ClassInfo CLASS = new ClassInfo(Numerics.class);

	/**
	 * One shared buffer holding several short texts that overlap; a slice is chosen by an index
	 * into OFFSETS and LENGTHS, for example index 4 reads offset 6, length 2, giving "-1", and
	 * index 1 reads offset 1, length 1, giving "0".
	 */
	private static final char[] CANON = "-0-INF-1NaN".toCharArray();
	/**
	 * Indexes into OFFSETS and LENGTHS for the slices "-0", "0", "-1" and "1"; indexes 2, 3 and 6
	 * select "-INF", "INF" and "NaN" but have no named constant.
	 */
	private static final int NEGATIVE_ZERO = 0;
	private static final int POSITIVE_ZERO = 1;
	private static final int NEGATIVE_ONE = 4;
	private static final int POSITIVE_ONE = 5;
	/**
	 * Entry i is where slice i starts in CANON and the matching LENGTHS entry is its size, so both
	 * arrays must stay the same length and in step with CANON's characters.
	 */
	private static final int[] OFFSETS = new int[] { 0, 1, 2, 3, 6, 7, 8 };
	private static final int[] LENGTHS = new int[] { 2, 1, 4, 3, 2, 1, 3 };

	/**
	 * Rounding modes shared by _round and roundWithExponent: NORMAL sends halves toward positive
	 * infinity, HALF_EVEN sends them to the even digit, FLOOR and CEILING round toward negative
	 * and positive infinity.
	 */
	private static final int NORMAL = 0;
	private static final int HALF_EVEN = 1;
	private static final int FLOOR = 2;
	private static final int CEILING = 3;

	/**
	 * True only when both values are NaN; one NaN, or any value of another kind, gives false.
	 */
	public static boolean isNaN(TypedValue xsNumeric1, TypedValue xsNumeric2) {
		return isNaN(xsNumeric1) && isNaN(xsNumeric2);
	}

	/**
	 * Only the two type ids that the other switches cast to XSDouble and XSFloat are asked; every
	 * other id answers false without a cast.
	 */
	public static boolean isNaN(TypedValue value) {
		switch (value.getTypeId()) {
			case 18 :
			case 22 :
				return ((XSNumeric)value).isNaN();
			default :
				return false;
		}
	}

	//----------------------------------------------------------------------
	// abs
	//----------------------------------------------------------------------

	public static TypedValue abs(TypedValue result, TypedValue operand) {
		assert (result != null && result instanceof XSNumeric);
		assert (operand != null && operand instanceof XSNumeric);
		// Dispatches on the result's type id and assumes the operand has the same concrete type,
		// so a mismatch fails at the cast; ids 17, 18, 22 and 33 are paired here with decimal,
		// double, float and integer.
		switch (result.getTypeId()) {
			case 17 :
				return abs((XSDecimal)result, (XSDecimal)operand);
			case 18 :
				return abs((XSDouble)result, (XSDouble)operand);
			case 22 :
				return abs((XSFloat)result, (XSFloat)operand);
			case 33 :
				return abs((XSInteger)result, (XSInteger)operand);
			// Not expected for a numeric result; with assertions off, an unknown id leaves the
			// result empty instead of throwing.
			default :
				assert (false);
				result.makeEmpty();
				return result;
		}
	}

	/**
	 * Integer absolute value reuses the decimal path; the downcast back holds because the decimal
	 * overload returns the very result object it was given.
	 */
	public static XSInteger abs(XSInteger result, XSInteger operand) {
		return (XSInteger)abs((XSDecimal)result, (XSDecimal)operand);
	}

	/**
	 * getSign() true marks a value that is not negative, which is copied by casting; a negative
	 * value is re-attached to its own text minus the first character, so the minus must sit at the
	 * operand's offset. Example: "-12.50" becomes "12.50", trailing zero kept.
	 */
	public static XSDecimal abs(XSDecimal result, XSDecimal operand) {
		assert (result != null) : "Numerics::abs(): result is null.";
		assert (operand != null) : "Numerics::abs(): value is null.";
		if (operand.isEmpty()) {
			result.makeEmpty();
		} else if (operand.getSign()) {
			safeCast(result, operand);
		} else {
			result.attach(
				operand.getArray(),
				operand.getOffset() + 1,
				operand.getLength() - 1);
		}
		return result;
	}

	/**
	 * Negative infinity and every zero map to fixed positive constants, so -0 becomes plus zero;
	 * other negatives get the negated float together with their text minus its first character,
	 * keeping value and text in step, e.g. "-3.5" becomes 3.5 with text "3.5".
	 */
	public static XSFloat abs(XSFloat result, XSFloat operand) {
		assert (result != null) : "Numerics::abs(): result is null.";
		assert (operand != null) : "Numerics::abs(): value is null.";
		if (operand.isEmpty()) {
			result.makeEmpty();
		} else if (operand.isNegativeInfinity()) {
			result.attach(Float.POSITIVE_INFINITY, XSFloat.POSITIVE_INFINITY);
		} else if (operand.isZero()) {
			result.attach(0.0F, XSFloat.PLUS_ZERO);
		} else if (operand.getSign()) {
			safeCast(result, operand);
		} else {
			result.attach(
				-operand.getFloatValue(),
				operand.getSubSequence(1, operand.getLength()));
		}
		return result;
	}

	/**
	 * Same steps as the float version; the zero check runs before the sign test, so a negative
	 * zero never reaches the text-trimming branch.
	 */
	public static XSDouble abs(XSDouble result, XSDouble operand) {
		assert (result != null) : "Numerics::abs(): result is null.";
		assert (operand != null) : "Numerics::abs(): value is null.";
		if (operand.isEmpty()) {
			result.makeEmpty();
		} else if (operand.isNegativeInfinity()) {
			result.attach(
				Double.POSITIVE_INFINITY,
				XSDouble.POSITIVE_INFINITY);
		} else if (operand.isZero()) {
			result.attach(0.0D, XSDouble.PLUS_ZERO);
		} else if (operand.getSign()) {
			safeCast(result, operand);
		} else {
			result.attach(
				-operand.getDoubleValue(),
				operand.getSubSequence(1, operand.getLength()));
		}
		return result;
	}

	//----------------------------------------------------------------------
	// round
	//----------------------------------------------------------------------

	public static XSInteger round(XSInteger result, XSInteger operand) {
		// An integer is already whole, so rounding just attaches the operand.
		result.attach(operand);
		return result;
	}

	/**
	 * Rounds the digits directly through _round in NORMAL mode, so 2.5 gives 3 and -2.5 gives -2.
	 */
	public static XSDecimal round(XSDecimal result, XSDecimal operand) {
		assert (result != null) : "Numerics::round(): result is null.";
		assert (operand != null) : "Numerics::round(): value is null.";
		return (XSDecimal)_round(result, operand, NORMAL);
	}

	public static TypedValue round(TypedValue result, TypedValue operand) {
		assert (result != null && result instanceof XSNumeric);
		assert (operand != null && operand instanceof XSNumeric);
		// Same dispatch as abs: the result's type id picks the overload and the operand is cast to
		// match.
		switch (result.getTypeId()) {
			case 17 :
				return round((XSDecimal)result, (XSDecimal)operand);
			case 18 :
				return round((XSDouble)result, (XSDouble)operand);
			case 22 :
				return round((XSFloat)result, (XSFloat)operand);
			case 33 :
				return round((XSInteger)result, (XSInteger)operand);
			default :
				assert (false);
				result.makeEmpty();
				return result;
		}
	}

	/**
	 * Special values are settled before any arithmetic: NaN reuses the operand's text, while
	 * negative zero and the infinities attach fixed constants.
	 */
	public static XSDouble round(XSDouble result, XSDouble operand) {
		assert (result != null) : "Numerics::round(): result is null.";
		assert (operand != null) : "Numerics::round(): value is null.";
		if (operand.isNaN()) {
			result.attach(Double.NaN, operand);
		} else if (operand.isZero() && operand.isNegative()) {
			result.attach(-0.0D, XSDouble.MINUS_ZERO);
		} else if (operand.isNegativeInfinity()) {
			result.attach(Double.NEGATIVE_INFINITY, XSDouble.NEGATIVE_INFINITY);
		} else if (operand.isPositiveInfinity()) {
			result.attach(Double.POSITIVE_INFINITY, XSDouble.POSITIVE_INFINITY);
		} else {
			// floor(x + 0.5) sends halves toward positive infinity: 2.5 gives 3.0, -2.5 gives
			// floor(-2.0) = -2.0, and 2.4 gives floor(2.9) = 2.0.
			final double value = Math.floor(operand.getDoubleValue() + 0.5D);
			// A negative operand that rounds to zero, such as -0.3 giving floor(0.2) = 0.0, is
			// reported as negative zero so its sign survives.
			if (value == 0.0D && operand.isNegative()) {
				result.attach(-0.0D, XSDouble.MINUS_ZERO);
			} else {
				result.attach(value);
			}
		}
		return result;
	}

	/**
	 * Float version of round: the sum is formed in double precision and the floor narrowed back to
	 * float, with the same special cases and negative-zero rule.
	 */
	public static XSFloat round(XSFloat result, XSFloat operand) {
		assert (result != null) : "Numerics::round(): result is null.";
		assert (operand != null) : "Numerics::round(): value is null.";
		if (operand.isNaN()) {
			result.attach(Float.NaN, operand);
		} else if (operand.isZero() && operand.isNegative()) {
			result.attach(-0.0F, XSFloat.MINUS_ZERO);
		} else if (operand.isNegativeInfinity()) {
			result.attach(Float.NEGATIVE_INFINITY, XSFloat.NEGATIVE_INFINITY);
		} else if (operand.isPositiveInfinity()) {
			result.attach(Float.POSITIVE_INFINITY, XSFloat.POSITIVE_INFINITY);
		} else {
			final float value =
				(float)Math.floor(operand.getFloatValue() + 0.5D);
			if (value == 0.0F && operand.isNegative()) {
				result.attach(-0.0F, XSFloat.MINUS_ZERO);
			} else {
				result.attach(value);
			}
		}
		return result;
	}

	//----------------------------------------------------------------------
	// round-half-to-even
	//----------------------------------------------------------------------

	public static XSInteger roundHalfToEven(XSInteger result, XSInteger operand) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		result.attach(operand);
		return result;
	}

	/**
	 * A 5 followed only by zeros rounds to the even neighbour in _round: 2.5 gives 2, 3.5 gives 4,
	 * and 2.51 gives 3 because a later non-zero digit tips it up.
	 */
	public static XSDecimal roundHalfToEven(XSDecimal result, XSDecimal operand) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		return (XSDecimal)_round(result, operand, HALF_EVEN);
	}

	/**
	 * Doubles are rounded on their lexical form, not their binary value, through
	 * roundFloatOrDouble, which copes with exponent forms such as 1.25E1 and keeps NaN, infinities
	 * and zeros as written.
	 */
	public static XSDouble roundHalfToEven(XSDouble result, XSDouble operand) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		roundFloatOrDouble(result, operand, HALF_EVEN);
		return result;
	}

	public static TypedValue roundHalfToEven(
		TypedValue result,
		TypedValue operand) {
		assert (result != null && result instanceof XSNumeric);
		assert (operand != null && operand instanceof XSNumeric);
		// Dispatches on the result's type id like the other TypedValue entry points.
		switch (result.getTypeId()) {
			case 17 :
				return roundHalfToEven((XSDecimal)result, (XSDecimal)operand);
			case 18 :
				return roundHalfToEven((XSDouble)result, (XSDouble)operand);
			case 22 :
				return roundHalfToEven((XSFloat)result, (XSFloat)operand);
			case 33 :
				return roundHalfToEven((XSInteger)result, (XSInteger)operand);
			default :
				assert (false);
				result.makeEmpty();
				return result;
		}
	}

	public static TypedValue roundHalfToEven(
		TypedValue result,
		TypedValue operand,
		XSInteger precision) {
		assert (result != null && result instanceof XSNumeric);
		assert (operand != null && operand instanceof XSNumeric);
		// The precision is passed unchanged to every kind, integers included, so an integer can be
		// rounded to tens or hundreds by a negative precision.
		switch (result.getTypeId()) {
			case 17 :
				return roundHalfToEven(
					(XSDecimal)result,
					(XSDecimal)operand,
					precision);
			case 18 :
				return roundHalfToEven(
					(XSDouble)result,
					(XSDouble)operand,
					precision);
			case 22 :
				return roundHalfToEven(
					(XSFloat)result,
					(XSFloat)operand,
					precision);
			case 33 :
				return roundHalfToEven(
					(XSInteger)result,
					(XSInteger)operand,
					precision);
			default :
				assert (false);
				result.makeEmpty();
				return result;
		}
	}

	/**
	 * All four precision overloads share roundFloatOrDouble; a zero precision falls back to the
	 * lexical rounding used without one.
	 */
	public static XSDouble roundHalfToEven(
		XSDouble result,
		XSDouble operand,
		XSInteger precision) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		roundFloatOrDouble(result, operand, precision, HALF_EVEN);
		return result;
	}

	public static XSFloat roundHalfToEven(
		XSFloat result,
		XSFloat operand,
		XSInteger precision) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		roundFloatOrDouble(result, operand, precision, HALF_EVEN);
		return result;
	}

	public static XSInteger roundHalfToEven(
		XSInteger result,
		XSInteger operand,
		XSInteger precision) {
		// A positive precision leaves an integer's value as it is; only a negative one changes it,
		// e.g. 1250 at -2 giving 1200.
		roundFloatOrDouble(result, operand, precision, HALF_EVEN);
		return result;
	}

	public static XSDecimal roundHalfToEven(
		XSDecimal result,
		XSDecimal operand,
		XSInteger precision) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		roundFloatOrDouble(result, operand, precision, HALF_EVEN);
		return result;
	}

	public static XSFloat roundHalfToEven(XSFloat result, XSFloat operand) {
		assert (result != null)
			: "Numerics::roundHalfToEven(): result is null.";
		assert (operand != null)
			: "Numerics::roundHalfToEven(): value is null.";
		roundFloatOrDouble(result, operand, HALF_EVEN);
		return result;
	}

	//----------------------------------------------------------------------
	// floor
	//----------------------------------------------------------------------

	public static TypedValue floor(TypedValue result, TypedValue operand) {
		assert (result != null && result instanceof XSNumeric);
		assert (operand != null && operand instanceof XSNumeric);
		switch (result.getTypeId()) {
			case 17 :
				return floor((XSDecimal)result, (XSDecimal)operand);
			case 18 :
				return floor((XSDouble)result, (XSDouble)operand);
			case 22 :
				return floor((XSFloat)result, (XSFloat)operand);
			case 33 :
				return floor((XSInteger)result, (XSInteger)operand);
			default :
				assert (false);
				result.makeEmpty();
				return result;
		}
	}

	/**
	 * Integers are their own floor.
	 */
	public static XSInteger floor(XSInteger result, XSInteger operand) {
		result.attach(operand);
		return result;
	}

	public static XSDouble floor(XSDouble result, XSDouble operand) {
		assert (result != null) : "Numerics::floor(): result is null.";
		assert (operand != null) : "Numerics::floor(): value is null.";
		// Math.floor keeps NaN, infinities and signed zeros, and sends everything else toward
		// negative infinity, e.g. -2.5 gives -3.0.
		result.attach(java.lang.Math.floor(operand.getDoubleValue()));
		return result;
	}

	public static XSFloat floor(XSFloat result, XSFloat operand) {
		assert (result != null) : "Numerics::floor(): result is null.";
		assert (operand != null) : "Numerics::floor(): value is null.";
		// The float is widened for Math.floor and the whole-number result narrowed back to float.
		result.attach((float)java.lang.Math.floor(operand.getFloatValue()));
		return result;
	}

	/**
	 * Lexical floor: a positive value drops its fraction, while a negative one with any non-zero
	 * fractional digit grows in magnitude, so -2.01 gives -3 and -2.00 gives -2.
	 */
	public static XSDecimal floor(XSDecimal result, XSDecimal operand) {
		assert (result != null) : "Numerics::floor(): result is null.";
		assert (operand != null) : "Numerics::floor(): value is null.";
		return (XSDecimal)_round(result, operand, FLOOR);
	}

	//----------------------------------------------------------------------
	// ceiling
	//----------------------------------------------------------------------

	public static TypedValue ceiling(TypedValue result, TypedValue operand) {
		assert (result != null && result instanceof XSNumeric);
		assert (operand != null & operand instanceof XSNumeric);
		switch (result.getTypeId()) {
			case 17 :
				return ceiling((XSDecimal)result, (XSDecimal)operand);
			case 18 :
				return ceiling((XSDouble)result, (XSDouble)operand);
			case 22 :
				return ceiling((XSFloat)result, (XSFloat)operand);
			case 33 :
				return ceiling((XSInteger)result, (XSInteger)operand);
			default :
				assert (false);
				result.makeEmpty();
				return result;
		}
	}

	/**
	 * Rounds up into a new value; untyped input is first cast to xs:double.
	 */
	public static TypedValue ceiling(TypedValue operand) throws TLException {
		assert (operand != null) : "Numerics::ceiling(): value is null.";
		// Builds a fresh result of the operand's own kind, so the operand itself is never written.
		switch (operand.getTypeId()) {
			case 17 :
				return ceiling(new XSDecimal(), (XSDecimal)operand);
			case 18 :
				return ceiling(new XSDouble(), (XSDouble)operand);
			case 22 :
				return ceiling(new XSFloat(), (XSFloat)operand);
			// Any id not listed, including the one the other switches pair with XSInteger, lands
			// here; a typed value of any other kind is returned as the same object, which suits
			// integers since they are already whole.
			default :
				if (AnalysisTools.isUntyped(operand.getTypeId())) {
					final XSDouble value = new XSDouble();
					// Untyped input is cast to double first, and a failed cast propagates out of
					// this method.
					value.castFrom(operand);
					return ceiling(new XSDouble(), value);
				} else {
					return operand;
				}
		}
	}

	public static XSInteger ceiling(XSInteger result, XSInteger operand) {
		result.attach(operand);
		return result;
	}

	/**
	 * Lexical ceiling, the mirror of floor: 2.01 gives 3, 2.00 gives 2 and -2.7 gives -2.
	 */
	public static XSDecimal ceiling(XSDecimal result, XSDecimal operand) {
		return (XSDecimal)_round(result, operand, CEILING);
	}

	public static XSDouble ceiling(XSDouble result, XSDouble operand) {
		assert (result != null) : "Numerics::ceiling(): result is null.";
		assert (operand != null) : "Numerics::ceiling(): value is null.";
		// Math.ceil sends values toward positive infinity, so -0.5 gives -0.0 and 2.1 gives 3.0.
		result.attach(java.lang.Math.ceil(operand.getDoubleValue()));
		return result;
	}

	public static XSFloat ceiling(XSFloat result, XSFloat operand) {
		assert (result != null) : "Numerics::ceiling(): result is null.";
		assert (operand != null) : "Numerics::ceiling(): value is null.";
		result.attach((float)java.lang.Math.ceil(operand.getFloatValue()));
		return result;
	}

	//----------------------------------------------------------------------
	// negate
	//----------------------------------------------------------------------

	public static XSDouble negate(XSDouble result, XSDouble operand) {
		// The cast to XSNumeric makes Java choose the general overload below; without it the call
		// would resolve to this same method and recurse without end.
		negate((XSNumeric)result, (XSNumeric)operand);
		return result;
	}

	public static XSFloat negate(XSFloat result, XSFloat operand) {
		negate((XSNumeric)result, (XSNumeric)operand);
		return result;
	}

	public static XSDecimal negate(XSDecimal result, XSDecimal operand) {
		negate((XSNumeric)result, (XSNumeric)operand);
		return result;
	}

	public static XSInteger negate(XSInteger result, XSInteger operand) {
		negate((XSNumeric)result, (XSNumeric)operand);
		return result;
	}

	/**
	 * Negates by editing the lexical form. Positive operands get a '-' prefixed in a freshly
	 * allocated buffer, except NaN, which is kept. Negative operands are re-attached to the text
	 * after their sign character.
	 */
	public static XSNumeric negate(XSNumeric result, XSNumeric operand) {
		char[] array = operand.getArray();
		int offset = operand.getOffset();
		int value, length = operand.getLength();
		int end = offset + length;
		// getSign() true means the operand is not negative, so a '-' has to be added in front.
		if (operand.getSign()) {
			value = operand.getSignOffset();
			// A negative sign offset means no sign character, so leading whitespace is skipped and
			// the minus lands right before the first digit; otherwise the text starts just after
			// the sign, e.g. "+4" is read as "4".
			if (value < 0) {
				while (offset < end
					&& CharacterClasses.isWhitespace(array[offset])) {
					offset++;
				}
			} else {
				offset = value + 1;
			}
			// NaN has no sign, so its text is attached as it stands.
			if (operand.isNaN()) {
				result.attach(array, offset, end - offset);
				return result;
			}
			if (operand.isZero()) {
				value = operand.getTypeId();
				// Only xs:float and xs:double keep a negative zero.
				if (value != 22
					&& value != 18) {
					result.attach(array, offset, end - offset);
					return result;
				}
			}
			// Allocates one character more than the unsigned text, writes '-' first and copies the
			// rest after it, so "3.5" becomes "-3.5".
			value = end - offset;
			result.allocate(value + 1);
			char[] target = result.getArray();
			int start = result.getOffset();
			target[start++] = '-';
			System.arraycopy(array, offset, target, start, value);
		} else {
			// A negative operand keeps everything after its sign character, so "-7.25" becomes
			// "7.25".
			value = operand.getSignOffset() + 1;
			result.attach(array, value, end - value);
		}
		return result;
	}

	//----------------------------------------------------------------------
	// add
	//----------------------------------------------------------------------

	public static XSInteger add(
		XSInteger result,
		XSInteger operand1,
		XSInteger operand2) {
		// Exact sum: both texts are parsed into BigDecimal and written back in plain form without
		// exponent notation, so 1.5 + 2.25 gives "3.75" and large integers never overflow.
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(
				getBigDecimal(operand1).add(getBigDecimal(operand2))
					.toPlainString());
		}
		return result;
	}

	public static XSDecimal add(
		XSDecimal result,
		XSDecimal operand1,
		XSDecimal operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// The sum's scale is the larger of the two, so 1.50 + 1 gives "2.50" with its trailing
			// zero.
			result.attach(
				getBigDecimal(operand1).add(getBigDecimal(operand2))
					.toPlainString());
		}
		return result;
	}

	public static XSDouble add(
		XSDouble result,
		XSDouble operand1,
		XSDouble operand2) {
		assert (result != null) : "Numerics::add(): result is null.";
		assert (operand1 != null) : "Numerics::add(): left is null.";
		assert (operand2 != null) : "Numerics::add(): right is null.";
		// An empty operand empties the result; otherwise Java double addition applies, so overflow
		// gives infinity and NaN spreads.
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getDoubleValue() + operand2.getDoubleValue());
		}
		return result;
	}

	public static XSFloat add(
		XSFloat result,
		XSFloat operand1,
		XSFloat operand2) {
		assert (result != null) : "Numerics::add(): result is null.";
		assert (operand1 != null) : "Numerics::add(): left is null.";
		assert (operand2 != null) : "Numerics::add(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getFloatValue() + operand2.getFloatValue());
		}
		return result;
	}

	//----------------------------------------------------------------------
	// subtract
	//----------------------------------------------------------------------

	public static XSInteger subtract(
		XSInteger result,
		XSInteger operand1,
		XSInteger operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(
				getBigDecimal(operand1).subtract(getBigDecimal(operand2))
					.toPlainString());
		}
		return result;
	}

	public static XSDecimal subtract(
		XSDecimal result,
		XSDecimal operand1,
		XSDecimal operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(
				getBigDecimal(operand1).subtract(getBigDecimal(operand2))
					.toPlainString());
		}
		return result;
	}

	/**
	 * The left operand may be any numeric whose text BigDecimal can parse, so it has to be finite;
	 * NaN or INF text would make the BigDecimal constructor throw NumberFormatException.
	 */
	public static XSDecimal subtract(
		XSDecimal result,
		XSNumeric operand1,
		XSDecimal operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(
				getBigDecimal(operand1).subtract(getBigDecimal(operand2))
					.toPlainString());
		}
		return result;
	}

	public static XSDouble subtract(
		XSDouble result,
		XSDouble operand1,
		XSDouble operand2) {
		assert (result != null) : "Numerics::subtract(): result is null.";
		assert (operand1 != null) : "Numerics::subtract(): left is null.";
		assert (operand2 != null) : "Numerics::subtract(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getDoubleValue() - operand2.getDoubleValue());
		}
		return result;
	}

	public static XSFloat subtract(
		XSFloat result,
		XSFloat operand1,
		XSFloat operand2) {
		assert (result != null) : "Numerics::subtract(): result is null.";
		assert (operand1 != null) : "Numerics::subtract(): left is null.";
		assert (operand2 != null) : "Numerics::subtract(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getFloatValue() - operand2.getFloatValue());
		}
		return result;
	}

	//----------------------------------------------------------------------
	// multiply
	//----------------------------------------------------------------------

	public static XSInteger multiply(
		XSInteger result,
		XSInteger operand1,
		XSInteger operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// The decimal overload does the work and repeats the empty check; the same object is
			// returned under its XSInteger type.
			multiply((XSDecimal)result, (XSDecimal)operand1, (XSDecimal)operand2);
		}
		return result;
	}

	public static XSDecimal multiply(
		XSDecimal result,
		XSDecimal operand1,
		XSDecimal operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// BigDecimal multiplication adds the scales, so 1.5 × 0.20 gives "0.300"; no trailing
			// zeros are trimmed here, unlike division.
			result.attach(
				getBigDecimal(operand1).multiply(getBigDecimal(operand2))
					.toPlainString());
		}
		return result;
	}

	public static XSDouble multiply(
		XSDouble result,
		XSDouble operand1,
		XSDouble operand2) {
		assert (result != null) : "Numerics::multiply(): result is null.";
		assert (operand1 != null) : "Numerics::multiply(): left is null.";
		assert (operand2 != null) : "Numerics::multiply(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(
				operand1.getDoubleValue() * operand2.getDoubleValue());
		}
		return result;
	}

	public static XSFloat multiply(
		XSFloat result,
		XSFloat operand1,
		XSFloat operand2) {
		assert (result != null) : "Numerics::multiply(): result is null.";
		assert (operand1 != null) : "Numerics::multiply(): left is null.";
		assert (operand2 != null) : "Numerics::multiply(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getFloatValue() * operand2.getFloatValue());
		}
		return result;
	}

	//----------------------------------------------------------------------
	// divide
	//----------------------------------------------------------------------

	public static XSDecimal divide(
		XSDecimal result,
		XSDecimal operand1,
		XSDecimal operand2,
		int scale)
		throws TLException {
		assert (result != null) : "Numerics::divide(): result is null.";
		assert (operand1 != null) : "Numerics::divide(): left is null.";
		assert (operand2 != null) : "Numerics::divide(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else if (operand2.isZero()) {
			// Division by zero is reported through the dynamic context first (when folding at
			// compile time there is none: thrown to the folder). If error returns, the result is empty.
			final TLException error = DynamicException.divisionByZero(operand1.toString(), operand2.toString());
			if (DynamicContext.getInstance() == null) throw error;
			DynamicContext.getInstance().error(error);
			result.makeEmpty();
		} else {
			// Rounds half up to scale digits after the point, then rTrim drops trailing fractional
			// zeros: 1 ÷ 3 at scale 4 gives "0.3333", 1 ÷ 4 gives "0.2500" kept as "0.25", and 6 ÷
			// 3 gives "2.0000" kept as "2.0".
			final String value =
				getBigDecimal(operand1)
					.divide(getBigDecimal(operand2), scale, BigDecimal.ROUND_HALF_UP)
					.toPlainString();
			// Only the first rTrim(value) characters of the string are attached.
			result.attach(value, 0, rTrim(value));
		}
		return result;
	}

	/**
	 * Divides the result in place by a Java int, rounding half up to scale digits, e.g. 7 ÷ 2 at
	 * scale 1 gives 3.5; a divisor of 1 returns early with text and scale untouched, and no rTrim
	 * step follows.
	 */
	public static XSDecimal divide(XSDecimal result, int divisor, int scale) {
		assert ((result != null) && (!result.isEmpty()))
			: "Numerics::divide(): xsDecimal is null or empty.";
		assert (divisor != 0) : "Numerics:;divide(): divisor is zero.";
		if (divisor != 1) {
			result.attach(
				getBigDecimal(result).divide(
					new BigDecimal(String.valueOf(divisor)),
					scale,
					BigDecimal.ROUND_HALF_UP));
		}
		return result;
	}

	public static XSDecimal divide(
		XSDecimal result,
		XSInteger operand1,
		XSInteger operand2,
		int scale)
		throws TLException {
		assert (result != null);
		assert (operand1 != null && !operand1.isEmpty());
		assert (operand2 != null && !operand2.isEmpty());
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else if (operand2.isZero()) {
			final TLException error = DynamicException.divisionByZero(operand1.toString(), operand2.toString());
			if (DynamicContext.getInstance() == null) throw error;
			DynamicContext.getInstance().error(error);
			result.makeEmpty();
		} else {
			// Same steps as the decimal form with integer inputs, so 7 ÷ 2 at scale 3 gives
			// "3.500", kept as "3.5".
			final String value =
				getBigDecimal(operand1)
					.divide(getBigDecimal(operand2), scale, BigDecimal.ROUND_HALF_UP)
					.toPlainString();
			result.attach(value, 0, rTrim(value));
		}
		return result;
	}

	public static XSDouble divide(
		XSDouble result,
		XSDouble operand1,
		XSDouble operand2,
		int scale) {
		assert (result != null) : "Numerics::divide(): result is null.";
		assert (operand1 != null) : "Numerics::divide(): left is null.";
		assert (operand2 != null) : "Numerics::divide(): right is null.";
		assert (scale >= 0) : "Numerics::divide(): scale is negative";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// A zero divisor with a non-zero dividend yields an infinity signed by the dividend
			// alone; 0 ÷ 0 falls through to Java division and gives NaN.
			if (operand2.isZero() && (!operand1.isZero())) {
				if (operand1.isNegative()) {
					result.attach(
						Double.NEGATIVE_INFINITY,
						XSDouble.NEGATIVE_INFINITY);
				} else {
					result.attach(
						Double.POSITIVE_INFINITY,
						XSDouble.POSITIVE_INFINITY);
				}
			} else {
				result.attach(
					operand1.getDoubleValue() / operand2.getDoubleValue());
			}
		}
		return result;
	}

	public static XSFloat divide(
		XSFloat result,
		XSFloat operand1,
		XSFloat operand2,
		int scale) {
		assert (result != null) : "Numerics::divide(): result is null.";
		assert (operand1 != null) : "Numerics::divide(): left is null.";
		assert (operand2 != null) : "Numerics::divide(): right is null.";
		assert (scale >= 0) : "Numerics::divide(): scale is negative";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// Same rules as the double version, computed in float precision.
			if (operand2.isZero() && (!operand1.isZero())) {
				if (operand1.isNegative()) {
					result.attach(
						Float.NEGATIVE_INFINITY,
						XSFloat.NEGATIVE_INFINITY);
				} else {
					result.attach(
						Float.POSITIVE_INFINITY,
						XSFloat.POSITIVE_INFINITY);
				}
			} else {
				result.attach(
					operand1.getFloatValue() / operand2.getFloatValue());
			}
		}
		return result;
	}

	//----------------------------------------------------------------------
	// remainder
	//----------------------------------------------------------------------

	public static XSInteger remainder(
		XSInteger result,
		XSInteger operand1,
		XSInteger operand2)
		throws TLException {
		// Reuses the decimal remainder; the cast back holds because that overload returns the
		// result object passed in.
		return (XSInteger)remainder(
			(XSDecimal)result,
			(XSDecimal)operand1,
			(XSDecimal)operand2);
	}

	public static XSDecimal remainder(
		XSDecimal result,
		XSDecimal operand1,
		XSDecimal operand2)
		throws TLException {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else if (operand2.isZero()) {
			// Folding at compile time has no dynamic context: the error is thrown to the folder.
			final TLException error = DynamicException.divisionByZero(operand1.toString(), operand2.toString());
			if (DynamicContext.getInstance() == null) throw error;
			DynamicContext.getInstance().error(error);
			result.makeEmpty();
		} else {
			// Truncated remainder a - b × trunc(a ÷ b), so the sign follows the dividend: -7 mod 2
			// gives -7 - 2 × -3 = -1, and 7.5 mod 2 gives 7.5 - 2 × 3 = 1.5.
			final BigDecimal value1 = getBigDecimal(operand1);
			final BigDecimal value2 = getBigDecimal(operand2);
			result.attach(
				value1.subtract(
					value2.multiply(
						value1
							.divide(value2, 0, BigDecimal.ROUND_DOWN)))
					.toPlainString());
		}
		return result;
	}

	public static XSDouble remainder(
		XSDouble result,
		XSDouble operand1,
		XSDouble operand2) {
		assert (result != null) : "Numerics::add(): result is null.";
		assert (operand1 != null) : "Numerics::add(): left is null.";
		assert (operand2 != null) : "Numerics::add(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// Java's % on doubles keeps the dividend's sign and gives NaN for a zero divisor or an
			// infinite dividend, so no division-by-zero error is raised here.
			result.attach(operand1.getDoubleValue() % operand2.getDoubleValue());
		}
		return result;
	}

	public static XSFloat remainder(
		XSFloat result,
		XSFloat operand1,
		XSFloat operand2) {
		assert (result != null) : "Numerics::remainder(): result is null.";
		assert (operand1 != null) : "Numerics::remainder(): left is null.";
		assert (operand2 != null) : "Numerics::remainder(): right is null.";
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getFloatValue() % operand2.getFloatValue());
		}
		return result;
	}

	//----------------------------------------------------------------------
	// idivide
	//----------------------------------------------------------------------

	public static XSInteger idivide(
	    XSInteger result,
	    XSInteger operand1,
	    XSInteger operand2)
	    throws TLException {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// Hands off to the context overload with the current DynamicContext, which repeats the
			// empty check.
			idivide(
				DynamicContext.getInstance(),
				result,
				operand1,
				operand2);
		}
		return result;
	}

	public static XSInteger idivide(
	    XSInteger result,
	    XSNumeric operand1,
	    XSNumeric operand2)
	    throws TLException {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			// Accepts any numeric kinds, so float and double operands reach the NaN and infinity
			// checks of the context overload.
			idivide(
				DynamicContext.getInstance(),
				result,
				operand1,
				operand2);
		}
		return result;
	}

	public static XSInteger idivide(
	    QueryRuntime context,
	    XSInteger result,
	    XSNumeric operand1,
	    XSNumeric operand2)
	    throws TLException {
		// Checks run in order: empty, zero divisor, NaN or infinite inputs, infinite divisor; so
		// NaN idiv 0 reports division by zero, not overflow, and if context.error returns the
		// result is left empty.
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else if (operand2.isZero()) {
			context.error(
				DynamicException.divisionByZero(
					operand1.toString(),
					operand2.toString()));
			result.makeEmpty();
		} else if (operand1.isNaN() || operand1.isInfinity() || operand2.isNaN()) {
			// getBigDecimal cannot read NaN or INF: the quotient is no integer.
			context.error(TypeException.overflow(operand1.toString(), "xs:integer", false));
			result.makeEmpty();
		} else if (operand2.isInfinity()) {
			// A finite number idiv INF or -INF is 0.
			result.attach("0");
		} else {
			// Quotient truncated toward zero at scale 0: 7 idiv 2 gives 3, -7 idiv 2 gives -3, and
			// 7.9 idiv 0.5 gives 15.
			result.attach(
				getBigDecimal(operand1)
					.divide(
						getBigDecimal(operand2),
						0,
						BigDecimal.ROUND_DOWN)
					.toPlainString());
		}
		return result;
	}

	//----------------------------------------------------------------------
	// compare
	//----------------------------------------------------------------------

	public static XSBoolean greaterThan(XSNumeric xsNumeric1, XSNumeric xsNumeric2) {
		// Maps the three-way compare onto the shared XSBoolean constants, so no new boolean object
		// is made per call.
		return compare(xsNumeric1, xsNumeric2) > 0?XSBoolean.TRUE:XSBoolean.FALSE;
	}

	public static XSBoolean lessThan(XSNumeric xsNumeric1, XSNumeric xsNumeric2) {
		return compare(xsNumeric1, xsNumeric2) < 0?XSBoolean.TRUE:XSBoolean.FALSE;
	}

	public static int compare(XSNumeric xsNumeric1, XSNumeric xsNumeric2) {
		assert (xsNumeric1 != null) : "Numerics::compare(): left is null.";
		assert (xsNumeric2 != null) : "Numerics::compare(): right is null.";
		// A NaN on the left gives -1 before anything else is looked at, so two NaNs compare as -1;
		// a NaN on the right gives 1.
		if (xsNumeric1.isNaN()) {
			return -1;
		} else if (xsNumeric2.isNaN()) {
			return 1;
		}
		// Finite values compare exactly through BigDecimal, whose compareTo ignores scale, so
		// "1.0" equals "1" and -0 equals 0.
		if ((!xsNumeric1.isInfinity()) && (!xsNumeric2.isInfinity())) {
			return getBigDecimal(xsNumeric1).compareTo(getBigDecimal(xsNumeric2));
		} else {
			// With any infinity present each side maps to 1 for +INF, -1 for -INF and 0 for a
			// finite value, so INF against 1E308 gives 1 and -INF against -INF gives 0.
			int value1 =
				xsNumeric1.isPositiveInfinity()
					? 1
					: (xsNumeric1.isNegativeInfinity() ? -1 : 0);
			int value2 =
				xsNumeric2.isPositiveInfinity()
					? 1
					: (xsNumeric2.isNegativeInfinity() ? -1 : 0);
			return (value1 > value2) ? 1 : ((value1 == value2) ? 0 : -1);
		}
	}

	/**
	 * Stores the comparison result as the integer -1, 0 or 1.
	 */
	public static XSInteger compare(
	    XSInteger result,
	    XSNumeric xsNumeric1,
	    XSNumeric xsNumeric2) {
		// compare returns only -1, 0 or 1, so position + 1 indexes the three-entry table: -1 picks
		// NEGATIVE_ONE, offset 6 and length 2 in CANON, giving "-1" without allocating.
		int position = compare(xsNumeric1, xsNumeric2);
		position = (new int[] { NEGATIVE_ONE, POSITIVE_ZERO, POSITIVE_ONE })[position + 1];
		result.attach(CANON, OFFSETS[position], LENGTHS[position]);
		return result;
	}

	/**
	 * Double.compare gives a total order: -0.0 sorts below 0.0, and NaN sorts above every other
	 * value, positive infinity included, and equals itself.
	 */
	public static int compare(XSDouble xsDouble1, XSDouble xsDouble2) {
		assert (xsDouble1 != null) : "Numerics::compare(): left is null.";
		assert (xsDouble2 != null) : "Numerics::compare(): right is null.";
		return Double.compare(
			xsDouble1.getDoubleValue(),
			xsDouble2.getDoubleValue());
	}

	/**
	 * Any NaN yields 1, so a caller testing for 0 sees "not equal". Otherwise the values compare
	 * as numbers, so -0 equals 0.
	 */
	private static int ieee(double d1, double d2) {
		return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
	}

	/**
	 * NaN is tested first because ieee alone returns 0 for it, both of its comparisons being
	 * false; returning 1 makes an == 0 test on the result fail.
	 */
	public static int equal(XSDouble xsDouble1, XSDouble xsDouble2) {
		assert (xsDouble1 != null) : "Numerics::compare(): left is null.";
		assert (xsDouble2 != null) : "Numerics::compare(): right is null.";
		return (xsDouble1.isNaN() || xsDouble2.isNaN())
			? 1
			: ieee(xsDouble1.getDoubleValue(), xsDouble2.getDoubleValue());
	}

	/**
	 * With a NaN the answer is 1, so a < 0 test on the result is false; otherwise ieee's sign
	 * tells how the two values order.
	 */
	public static int lessThan(XSDouble xsDouble1, XSDouble xsDouble2) {
		assert (xsDouble1 != null) : "Numerics::compare(): left is null.";
		assert (xsDouble2 != null) : "Numerics::compare(): right is null.";
		return (xsDouble1.isNaN() || xsDouble2.isNaN())
			? 1
			: ieee(xsDouble1.getDoubleValue(), xsDouble2.getDoubleValue());
	}

	/**
	 * 1 on NaN makes a <= 0 test on the result false.
	 */
	public static int lessThanOrEqual(XSDouble xsDouble1, XSDouble xsDouble2) {
		assert (xsDouble1 != null) : "Numerics::compare(): left is null.";
		assert (xsDouble2 != null) : "Numerics::compare(): right is null.";
		return (xsDouble1.isNaN() || xsDouble2.isNaN())
			? 1
			: ieee(xsDouble1.getDoubleValue(), xsDouble2.getDoubleValue());
	}

	/**
	 * Mixed form on primitives: the float is widened to double exactly, so 0.1F against 0.1D
	 * compares 0.100000001490116... with 0.1 and gives 1.
	 */
	public static int lessThanOrEqual(float xsFloat, double xsDouble) {
		return (Float.isNaN(xsFloat) || Double.isNaN(xsDouble))
			? 1
			: ieee(xsFloat, xsDouble);
	}

	/**
	 * Here NaN gives -1, so a > 0 test on the result is false.
	 */
	public static int greaterThan(XSDouble xsDouble1, XSDouble xsDouble2) {
		assert (xsDouble1 != null) : "Numerics::compare(): left is null.";
		assert (xsDouble2 != null) : "Numerics::compare(): right is null.";
		return (xsDouble1.isNaN() || xsDouble2.isNaN())
			? -1
			: ieee(xsDouble1.getDoubleValue(), xsDouble2.getDoubleValue());
	}

	/**
	 * -1 on NaN makes a >= 0 test on the result false.
	 */
	public static int greaterThanOrEqual(XSDouble xsDouble1, XSDouble xsDouble2) {
		assert (xsDouble1 != null) : "Numerics::compare(): left is null.";
		assert (xsDouble2 != null) : "Numerics::compare(): right is null.";
		return (xsDouble1.isNaN() || xsDouble2.isNaN())
			? -1
			: ieee(xsDouble1.getDoubleValue(), xsDouble2.getDoubleValue());
	}

	/**
	 * Float.compare orders -0.0 below 0.0 and NaN above everything, itself included as equal.
	 */
	public static int compare(XSFloat xsFloat1, XSFloat xsFloat2) {
		assert (xsFloat1 != null) : "Numerics::compare(): left is null.";
		assert (xsFloat2 != null) : "Numerics::compare(): right is null.";
		return Float.compare(xsFloat1.getFloatValue(), xsFloat2.getFloatValue());
	}

	/**
	 * Float versions follow the double ones: NaN answers 1 for equal, lessThan and lessThanOrEqual
	 * and -1 for the greater-than forms, and ieee widens both floats to double.
	 */
	public static int equal(XSFloat xsFloat1, XSFloat xsFloat2) {
		assert (xsFloat1 != null) : "Numerics::compare(): left is null.";
		assert (xsFloat2 != null) : "Numerics::compare(): right is null.";
		return (xsFloat1.isNaN() || xsFloat2.isNaN())
			? 1
			: ieee(xsFloat1.getFloatValue(), xsFloat2.getFloatValue());
	}

	public static int lessThan(XSFloat xsFloat1, XSFloat xsFloat2) {
		assert (xsFloat1 != null) : "Numerics::compare(): left is null.";
		assert (xsFloat2 != null) : "Numerics::compare(): right is null.";
		return (xsFloat1.isNaN() || xsFloat2.isNaN())
			? 1
			: ieee(xsFloat1.getFloatValue(), xsFloat2.getFloatValue());
	}

	public static int lessThanOrEqual(XSFloat xsFloat1, XSFloat xsFloat2) {
		assert (xsFloat1 != null) : "Numerics::compare(): left is null.";
		assert (xsFloat2 != null) : "Numerics::compare(): right is null.";
		return (xsFloat1.isNaN() || xsFloat2.isNaN())
			? 1
			: ieee(xsFloat1.getFloatValue(), xsFloat2.getFloatValue());
	}

	public static int greaterThan(XSFloat xsFloat1, XSFloat xsFloat2) {
		assert (xsFloat1 != null) : "Numerics::compare(): left is null.";
		assert (xsFloat2 != null) : "Numerics::compare(): right is null.";
		return (xsFloat1.isNaN() || xsFloat2.isNaN())
			? -1
			: ieee(xsFloat1.getFloatValue(), xsFloat2.getFloatValue());
	}

	public static int greaterThanOrEqual(XSFloat xsFloat1, XSFloat xsFloat2) {
		assert (xsFloat1 != null) : "Numerics::compare(): left is null.";
		assert (xsFloat2 != null) : "Numerics::compare(): right is null.";
		return (xsFloat1.isNaN() || xsFloat2.isNaN())
			? -1
			: ieee(xsFloat1.getFloatValue(), xsFloat2.getFloatValue());
	}

	public static XSBoolean equals(XSNumeric xsNumeric1, XSNumeric xsNumeric2) {
		return compare(xsNumeric1, xsNumeric2) == 0?XSBoolean.TRUE:XSBoolean.FALSE;
	}
	
	/**
	 * True only when a sign character exists and it is '-', so "-0" counts as negative while "+5"
	 * and "5" do not.
	 */
	public static boolean isNeg(XSNumeric op) {
		int offset = op.getSignOffset();
		return offset > -1 && op.getArray()[offset] == '-';
	}

	//----------------------------------------------------------------------
	// Native arithematic
	//----------------------------------------------------------------------

	public static XSLong add(XSLong result, XSInteger operand1, XSInteger operand2) {
		// Native forms read both operands as Java long and use plain long arithmetic, which wraps
		// on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getLongValue() + operand2.getLongValue());
		}
		return result;
	}

    public static XSInt add(XSInt result, XSInteger operand1, XSInteger operand2) {
        // Same as the long form in Java int arithmetic, so 2147483647 + 1 wraps to -2147483648.
        if (operand1.isEmpty() || operand2.isEmpty()) {
            result.makeEmpty();
        } else {
            result.attach(operand1.getIntegerValue() + operand2.getIntegerValue());
        }
        return result;
    }

	public static XSLong subtract(XSLong result, XSInteger operand1, XSInteger operand2) {
	    if (operand1.isEmpty() || operand2.isEmpty()) {
	        result.makeEmpty();
	    } else {
	        result.attach(operand1.getLongValue() - operand2.getLongValue());
	    }
	    return result;
	}

	public static XSInt subtract(XSInt result, XSInteger operand1, XSInteger operand2) {
        if (operand1.isEmpty() || operand2.isEmpty()) {
            result.makeEmpty();
        } else {
            result.attach(operand1.getIntegerValue() - operand2.getIntegerValue());
        }
        return result;
    }

	public static XSLong multiply(XSLong result, XSInteger operand1, XSInteger operand2) {
		if (operand1.isEmpty() || operand2.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(operand1.getLongValue() * operand2.getLongValue());
		}
		return result;
	}

	public static XSInt multiply(XSInt result, XSInteger operand1, XSInteger operand2) {
        if (operand1.isEmpty() || operand2.isEmpty()) {
            result.makeEmpty();
        } else {
            result.attach(operand1.getIntegerValue() * operand2.getIntegerValue());
        }
        return result;
    }

	public static XSLong integerDivide(XSLong result, XSInteger operand1, XSInteger operand2) {
	    // Java long division truncates toward zero, so -7 / 2 gives -3; a zero divisor throws
	    // ArithmeticException instead of reporting through the dynamic context.
	    if (operand1.isEmpty() || operand2.isEmpty()) {
	        result.makeEmpty();
	    } else {
	        result.attach(operand1.getLongValue() / operand2.getLongValue());
	    }
		return result;
	}

	public static XSInt integerDivide(XSInt result, XSInteger operand1, XSInteger operand2) {
        if (operand1.isEmpty() || operand2.isEmpty()) {
            result.makeEmpty();
        } else {
            result.attach(operand1.getIntegerValue() / operand2.getIntegerValue());
        }
        return result;
    }

	public static XSLong remainder(XSLong result, XSInteger operand1, XSInteger operand2) {
	    // Java % keeps the dividend's sign, so -7 % 2 gives -1; a zero divisor throws
	    // ArithmeticException.
	    if (operand1.isEmpty() || operand2.isEmpty()) {
	        result.makeEmpty();
	    } else {
	        result.attach(operand1.getLongValue() % operand2.getLongValue());
	    }
	    return result;
	}

	public static XSInt remainder(XSInt result, XSInteger operand1, XSInteger operand2) {
        if (operand1.isEmpty() || operand2.isEmpty()) {
            result.makeEmpty();
        } else {
            result.attach(operand1.getIntegerValue() % operand2.getIntegerValue());
        }
        return result;
    }

	public static XSLong negate(XSLong result, XSInteger operand) {
		// Negating Long.MIN_VALUE gives Long.MIN_VALUE back, as Java long arithmetic wraps.
		result.attach(-operand.getLongValue());
		return result;
	}

	public static XSInt negate(XSInt result, XSInteger operand) {
        result.attach(-operand.getIntegerValue());
        return result;
    }

	/**
	 * Three-way compare on long values returning exactly -1, 0 or 1, the same range as compare
	 * above.
	 */
	public static int compareNativeLong(XSInteger operand1, XSInteger operand2) {
	    long value1 = operand1.getLongValue(), value2 = operand2.getLongValue();
	    if (value1 < value2) {
	        return -1;
	    } else if (value1 > value2) {
	        return 1;
	    } else {
	        return 0;
	    }
	}

	/**
	 * The int values are held in long locals, which gives the same ordering as comparing them as
	 * ints.
	 */
	public static int compareNativeInt(XSInteger operand1, XSInteger operand2) {
	    long value1 = operand1.getIntegerValue(), value2 = operand2.getIntegerValue();
	    if (value1 < value2) {
	        return -1;
	    } else if (value1 > value2) {
	        return 1;
	    } else {
	        return 0;
	    }
	}

	//----------------------------------------------------------------------
	// Codgen-related helpers.
	//----------------------------------------------------------------------

	public static final MethodInfo IS_NAN = new MethodInfo(
		CLASS,
		"isNaN",
		new Class[] { TypedValue.class, TypedValue.class },
		Boolean.TYPE);

	/**
	 * Each descriptor names a method of this class, its parameter types in order and its return
	 * type, so a signature change above has to be matched in its descriptor.
	 */
	public static final MethodInfo ADD_DOUBLE = new MethodInfo(
		CLASS,
		"add",
		new Class[] { XSDouble.class, XSDouble.class, XSDouble.class },
		XSDouble.class);
	public static final MethodInfo ADD_FLOAT = new MethodInfo(
		CLASS,
		"add",
		new Class[] { XSFloat.class, XSFloat.class, XSFloat.class },
		XSFloat.class);
	public static final MethodInfo ADD_DECIMAL = new MethodInfo(
		CLASS,
		"add",
		new Class[] { XSDecimal.class, XSDecimal.class, XSDecimal.class },
		XSDecimal.class);
	public static final MethodInfo ADD_INTEGER = new MethodInfo(
		CLASS,
		"add",
		new Class[] { XSInteger.class, XSInteger.class, XSInteger.class },
		XSInteger.class);
	/**
	 * Division descriptors carry Integer.TYPE for the primitive int scale argument.
	 */
	public static final MethodInfo DIVIDE_DOUBLE = new MethodInfo(
		CLASS,
		"divide",
		new Class[] {
			XSDouble.class,
			XSDouble.class,
			XSDouble.class,
			Integer.TYPE },
		XSDouble.class);
	public static final MethodInfo DIVIDE_FLOAT = new MethodInfo(
		CLASS,
		"divide",
		new Class[] {
			XSFloat.class,
			XSFloat.class,
			XSFloat.class,
			Integer.TYPE },
		XSFloat.class);
	public static final MethodInfo DIVIDE_DECIMAL = new MethodInfo(
		CLASS,
		"divide",
		new Class[] {
			XSDecimal.class,
			XSDecimal.class,
			XSDecimal.class,
			Integer.TYPE },
		XSDecimal.class);
	/**
	 * Integer division into a decimal: the result slot is XSDecimal while both operands are
	 * XSInteger.
	 */
	public static final MethodInfo DIVIDE_INTEGER = new MethodInfo(
		CLASS,
		"divide",
		new Class[] {
			XSDecimal.class,
			XSInteger.class,
			XSInteger.class,
			Integer.TYPE },
		XSDecimal.class);
	/**
	 * The two idivide descriptors differ only in operand types, XSInteger against XSNumeric; both
	 * overloads end in the QueryRuntime version.
	 */
	public static final MethodInfo IDIVIDE_NOV_2003 = new MethodInfo(
		CLASS,
		"idivide",
		new Class[] { XSInteger.class, XSInteger.class, XSInteger.class },
		XSInteger.class);
	public static final MethodInfo IDIVIDE_SEPT_2005 = new MethodInfo(
		CLASS,
		"idivide",
		new Class[] { XSInteger.class, XSNumeric.class, XSNumeric.class },
		XSInteger.class);
	public static final MethodInfo REMAINDER_DOUBLE = new MethodInfo(
		CLASS,
		"remainder",
		new Class[] { XSDouble.class, XSDouble.class, XSDouble.class },
		XSDouble.class);
	public static final MethodInfo REMAINDER_FLOAT = new MethodInfo(
		CLASS,
		"remainder",
		new Class[] { XSFloat.class, XSFloat.class, XSFloat.class },
		XSFloat.class);
	public static final MethodInfo REMAINDER_DECIMAL = new MethodInfo(
		CLASS,
		"remainder",
		new Class[] { XSDecimal.class, XSDecimal.class, XSDecimal.class },
		XSDecimal.class);
	public static final MethodInfo REMAINDER_INTEGER = new MethodInfo(
		CLASS,
		"remainder",
		new Class[] { XSInteger.class, XSInteger.class, XSInteger.class },
		XSInteger.class);
	public static final MethodInfo NEGATE_DOUBLE = new MethodInfo(
		CLASS,
		"negate",
		new Class[] { XSDouble.class, XSDouble.class },
		XSDouble.class);
	public static final MethodInfo NEGATE_FLOAT = new MethodInfo(
		CLASS,
		"negate",
		new Class[] { XSFloat.class, XSFloat.class },
		XSFloat.class);
	public static final MethodInfo NEGATE_DECIMAL = new MethodInfo(
		CLASS,
		"negate",
		new Class[] { XSDecimal.class, XSDecimal.class },
		XSDecimal.class);
	public static final MethodInfo NEGATE_INTEGER = new MethodInfo(
		CLASS,
		"negate",
		new Class[] { XSInteger.class, XSInteger.class },
		XSInteger.class);
	public static final MethodInfo SUBTRACT_DOUBLE = new MethodInfo(
		CLASS,
		"subtract",
		new Class[] { XSDouble.class, XSDouble.class, XSDouble.class },
		XSDouble.class);
	public static final MethodInfo SUBTRACT_FLOAT = new MethodInfo(
		CLASS,
		"subtract",
		new Class[] { XSFloat.class, XSFloat.class, XSFloat.class },
		XSFloat.class);
	public static final MethodInfo SUBTRACT_DECIMAL = new MethodInfo(
		CLASS,
		"subtract",
		new Class[] { XSDecimal.class, XSDecimal.class, XSDecimal.class },
		XSDecimal.class);
	public static final MethodInfo SUBTRACT_INTEGER = new MethodInfo(
		CLASS,
		"subtract",
		new Class[] { XSInteger.class, XSInteger.class, XSInteger.class },
		XSInteger.class);
	public static final MethodInfo MULTIPLY_DOUBLE = new MethodInfo(
		CLASS,
		"multiply",
		new Class[] { XSDouble.class, XSDouble.class, XSDouble.class },
		XSDouble.class);
	public static final MethodInfo MULTIPLY_FLOAT = new MethodInfo(
		CLASS,
		"multiply",
		new Class[] { XSFloat.class, XSFloat.class, XSFloat.class },
		XSFloat.class);
	public static final MethodInfo MULTIPLY_DECIMAL = new MethodInfo(
		CLASS,
		"multiply",
		new Class[] { XSDecimal.class, XSDecimal.class, XSDecimal.class },
		XSDecimal.class);
	public static final MethodInfo MULTIPLY_INTEGER = new MethodInfo(
		CLASS,
		"multiply",
		new Class[] { XSInteger.class, XSInteger.class, XSInteger.class },
		XSInteger.class);
	/**
	 * Comparison descriptors return the primitive int produced by compare, equal and the
	 * relational forms.
	 */
	public static final MethodInfo COMPARE = new MethodInfo(
		CLASS,
		"compare",
		new Class[] { XSNumeric.class, XSNumeric.class },
		Integer.TYPE);
	public static final MethodInfo COMPARE_DOUBLE = new MethodInfo(
		CLASS,
		"compare",
		new Class[] { XSDouble.class, XSDouble.class },
		Integer.TYPE);
	public static final MethodInfo COMPARE_FLOAT = new MethodInfo(
		CLASS,
		"compare",
		new Class[] { XSFloat.class, XSFloat.class },
		Integer.TYPE);
	public static final MethodInfo EQUAL_DOUBLE = new MethodInfo(
		CLASS,
		"equal",
		new Class[] { XSDouble.class, XSDouble.class },
		Integer.TYPE);
	public static final MethodInfo EQUAL_FLOAT = new MethodInfo(
		CLASS,
		"equal",
		new Class[] { XSFloat.class, XSFloat.class },
		Integer.TYPE);
	public static final MethodInfo LESS_THAN_DOUBLE = new MethodInfo(
		CLASS,
		"lessThan",
		new Class[] { XSDouble.class, XSDouble.class },
		Integer.TYPE);
	public static final MethodInfo LESS_THAN_FLOAT = new MethodInfo(
		CLASS,
		"lessThan",
		new Class[] { XSFloat.class, XSFloat.class },
		Integer.TYPE);
	public static final MethodInfo GREATER_THAN_DOUBLE = new MethodInfo(
		CLASS,
		"greaterThan",
		new Class[] { XSDouble.class, XSDouble.class },
		Integer.TYPE);
	public static final MethodInfo GREATER_THAN_FLOAT = new MethodInfo(
		CLASS,
		"greaterThan",
		new Class[] { XSFloat.class, XSFloat.class },
		Integer.TYPE);

	/**
	 * Describes the in-place division of a decimal by a Java int divisor.
	 */
	public static final MethodInfo DIVIDE_DECIMAL_BY_INT = new MethodInfo(
		CLASS,
		"divide",
		new Class[] { XSDecimal.class, Integer.TYPE, Integer.TYPE },
		XSDecimal.class);

	/**
	 * The generic descriptors take and return TypedValue and reach the type-id switches.
	 */
	public static final MethodInfo ABS_NUMERIC =
		new MethodInfo(
			CLASS,
			"abs",
			new Class[] { TypedValue.class, TypedValue.class },
			TypedValue.class);
	public static final MethodInfo FLOOR_NUMERIC =
		new MethodInfo(
			CLASS,
			"floor",
			new Class[] { TypedValue.class, TypedValue.class },
			TypedValue.class);
	public static final MethodInfo CEILING_NUMERIC =
		new MethodInfo(
			CLASS,
			"ceiling",
			new Class[] { TypedValue.class, TypedValue.class },
			TypedValue.class);
	public static final MethodInfo ROUND_NUMERIC =
		new MethodInfo(
			CLASS,
			"round",
			new Class[] { TypedValue.class, TypedValue.class },
			TypedValue.class);
	public static final MethodInfo ROUND_HALF_TO_EVEN_NUMERIC =
		new MethodInfo(
			CLASS,
			"roundHalfToEven",
			new Class[] { TypedValue.class, TypedValue.class },
			TypedValue.class);
	/**
	 * The precision slot is an XSInteger here, not a Java int.
	 */
	public static final MethodInfo ROUND_HALF_TO_EVEN_NUMERIC_WITH_PRECISION =
		new MethodInfo(
			CLASS,
			"roundHalfToEven",
			new Class[] {
				TypedValue.class,
				TypedValue.class,
				XSInteger.class },
			TypedValue.class);

	/**
	 * Native descriptors name the long and int overloads that read XSInteger operands.
	 */
	public static final MethodInfo ADD_LONG =
	    new MethodInfo(CLASS, "add", new Class[] { XSLong.class, XSInteger.class, XSInteger.class },
	        XSLong.class);
	public static final MethodInfo ADD_INT =
        new MethodInfo(CLASS, "add", new Class[] { XSInt.class, XSInteger.class, XSInteger.class },
            XSInt.class);
	public static final MethodInfo SUBTRACT_LONG =
        new MethodInfo(CLASS, "subtract", new Class[] { XSLong.class, XSInteger.class, XSInteger.class },
            XSLong.class);
	public static final MethodInfo SUBTRACT_INT =
        new MethodInfo(CLASS, "subtract", new Class[] { XSInt.class, XSInteger.class, XSInteger.class },
            XSInt.class);
	public static final MethodInfo MULTIPLY_LONG =
        new MethodInfo(CLASS, "multiply", new Class[] { XSLong.class, XSInteger.class, XSInteger.class },
            XSLong.class);
	public static final MethodInfo MULTIPLY_INT =
        new MethodInfo(CLASS, "multiply", new Class[] { XSInt.class, XSInteger.class, XSInteger.class },
            XSInt.class);
	public static final MethodInfo IDIVIDE_LONG =
        new MethodInfo(CLASS, "integerDivide", new Class[] { XSLong.class, XSInteger.class, XSInteger.class },
            XSLong.class);
	public static final MethodInfo IDIVIDE_INT =
        new MethodInfo(CLASS, "integerDivide", new Class[] { XSInt.class, XSInteger.class, XSInteger.class },
            XSInt.class);
	public static final MethodInfo REMAINDER_LONG =
        new MethodInfo(CLASS, "remainder", new Class[] { XSLong.class, XSInteger.class, XSInteger.class },
            XSLong.class);
	public static final MethodInfo REMAINDER_INT =
        new MethodInfo(CLASS, "remainder", new Class[] { XSInt.class, XSInteger.class, XSInteger.class },
            XSInt.class);
    public static final MethodInfo NEGATE_LONG =
        new MethodInfo(CLASS, "negate", new Class[] { XSLong.class, XSInteger.class },
            XSLong.class);
    public static final MethodInfo NEGATE_INT =
        new MethodInfo(CLASS, "negate", new Class[] { XSInt.class, XSInteger.class },
            XSInt.class);
    /**
     * int.class is the same Class object as Integer.TYPE used elsewhere.
     */
    public static final MethodInfo COMPARE_NATIVE_LONG =
        new MethodInfo(CLASS, "compareNativeLong", new Class[] { XSInteger.class, XSInteger.class }, int.class);
    public static final MethodInfo COMPARE_NATIVE_INT =
        new MethodInfo(CLASS, "compareNativeInt", new Class[] { XSInteger.class, XSInteger.class }, int.class);

	//----------------------------------------------------------------------
	// Helper methods
	//----------------------------------------------------------------------

	private static BigDecimal getBigDecimal(XSNumeric xsNumeric) {
		// The text is trimmed because the BigDecimal constructor rejects surrounding whitespace;
		// exponent forms such as "1.5E3" parse, but NaN or INF text throws NumberFormatException.
		return new BigDecimal(xsNumeric.toString().trim());
    }

	//----------------------------------------------------------------------
	// Lexical rounding
	//----------------------------------------------------------------------
 
	private static XSNumeric _round(XSNumeric result, XSNumeric operand, int mode) {
		// Rounds a decimal lexical form to a whole number by looking at the first fractional
		// digit, the guard, and when the mode needs it the digits after it. It either truncates at
		// the point by re-attaching a prefix of the operand's text, or builds new text in an
		// allocated buffer when the integer digits must grow in magnitude. wipe means step up in
		// magnitude; fifty means later digits may still flip that choice.
		char[] array;
		int offset, length;
		// Zero of any form becomes canonical zero, keeping a leading minus as negative zero, so
		// "-0.000" gives a negative zero and "0.0" gives zero.
		if (operand.isZero()) {
			array = operand.getArray();
			offset = operand.getSignOffset();
			if (offset >= 0 && array[offset] == '-') {
				result.assumeNegativeZero();
			} else {
				result.assumeZero();
			}
			return result; 
		}
		offset = operand.getOffset();
		// The integer offset is negative when no digit precedes the point, as in ".5"; the
		// fractional offset is the first digit after the point, or negative when there is no
		// point.
		int integer = operand.getIntegerOffset();
		int fraction = operand.getFractionalOffset();
		if (fraction >= 0) {
			final boolean negative = isNeg(operand);
			array = operand.getArray();
			int length1, location;
			// length1 counts the integer digits, and length becomes the index of the last
			// fractional digit.
			length1 = integer < 0 ? 0 : operand.getIntegerLength();
			length = fraction + operand.getFractionalLength() - 1;
			
			location = fraction;
			char c = array[location];
			boolean wipe, fifty;
			fifty = wipe = false;
			switch (mode) {
			// A guard of 6 to 9 always steps up; on exactly 5 a positive value steps up at once,
			// while a negative one holds back and lets any later non-zero digit decide, so -2.5
			// gives -2 but -2.51 gives -3.
			case NORMAL:
				wipe = c >= '5';
				if (c == '5') {
					wipe = !(fifty = negative);
				}
				break;
			// On exactly 5 the last integer digit, two places left of the guard across the point,
			// decides: odd steps up at once, even waits for a later non-zero digit, and no integer
			// digits at all counts as even.
			case HALF_EVEN:
				wipe = c >= '5';
				if (c == '5') {
					fifty = true;
					wipe = false;
					// Get the odd/even digit.
					if (length1 > 0 && ((array[location - 2] - '0') & 1) > 0) {
						fifty = false;
						wipe = true;
					}
				}
				break;
			// Positive values never step up; a negative value steps up on a non-zero guard, or on
			// a zero guard only if some later digit is non-zero.
			case FLOOR:
				if (c == '0')
					fifty = negative;
				else
					wipe = negative;
				break;
			// Mirror of FLOOR: negative values never step up, positive ones step up on any
			// non-zero fractional digit.
			case CEILING:
				if (c == '0')
					fifty = !negative;
				else
					wipe = !negative;
				break;
			default:
				assert (false) : "_round must be called with a valid mode.";
				break;
			}
			// The scan stops at the first non-zero digit after the guard and flips wipe once;
			// zeros alone leave the choice as it was.
			if (fifty) {
				
				while (location < length) {
					c = array[++location];
					if (c != '0') {
						// A non-zero digit after the guard digit reverses
						// the decision.
						wipe = !wipe;
						break;
					}
				}
			}
			
			// No integer digits, as in ".7" or "-.3": the answer is one digit, 1 or 0, with the
			// minus kept, so "-.3" rounds normally to "-0" and floors to "-1".
			if (integer < 0) {
				result.allocate(negative ? 2 : 1);
				char[] temp = result.getArray();
				int start = result.getOffset();
				if (negative) {
					temp[start++] = '-';
				}
				temp[start] = wipe ? '1' : '0';
				return result;
			}
			if (wipe) {
				int resultLength = length1 + (negative ? 1 : 0);
				// Walks left from the last integer digit over 9s to find the digit that takes the
				// carry; the loop has an empty body and c ends on the first digit that is not 9.
				location = integer + length1;
				while (--location >= integer && (c = array[location]) == '9');
				// Assertion: c valid only if location >= integer.
				if (location < integer) {
					// Every integer digit was 9, so the number gains a digit, as 99.5 gives 100;
					// wipe is reused from here on to mean that a leading 1 must be written.
					++resultLength;
					wipe = true;
				} else {
					wipe = false;
				}
				result.allocate(resultLength);
				char[] temp = result.getArray();
				length = result.getOffset();
				if (negative) {
					temp[length++] = '-';
				}
				if (wipe) {
					temp[length++] = '1';
				} else {
					// Copies the digits before the carry and writes the carried digit plus one;
					// the fill loop below turns the 9s after it into zeros, so 199.7 gives 200 and
					// 2.5 gives 3.
					System.arraycopy(array, integer, temp, length, location
							- integer);
					length += (location - integer);
					temp[length++] = (char) (c + 1);
				}
				// Fills from the write position to the end of the array, so it counts on allocate
				// handing back a buffer that ends exactly where this value ends.
				int max = temp.length;
				while (max > length) {
					temp[--max] = '0';
				}
				return result;
			}
			// No step up: keep the text from the operand's start through the last integer digit,
			// dropping the point and fraction, so "12.34" gives "12" and "-2.3" gives "-2".
			length = integer + length1 - offset;
		} else {
			// No point at all: already whole, so the whole text is attached.
			length = operand.getLength();
		}
		result.attach(operand.getArray(), offset, length);
		return result;
	}

	/**
	 * Rounds a form written with an exponent, where delta is the exponent, to a whole number. For
	 * delta above zero the guard digit sits delta digits after the point; for delta below zero it
	 * sits -delta places left of it. Dropped digits are cut, or replaced by zeros before the
	 * exponent after a carry, so the value's magnitude is kept.
	 */
	private static void roundWithExponent(XSNumeric result, XSNumeric operand, int delta, int mode) {
		int offset = operand.getOffset();
		int integer = operand.getIntegerOffset();
		int fraction = operand.getFractionalOffset();
		int fractionLength, intLength;
		// Missing parts count as length 0; with no point, fraction is set where the first
		// fractional digit would stand after a point, so the guard arithmetic still works.
		fractionLength = fraction >= 0 ? operand.getFractionalLength() : 0;
		intLength = integer >= 0 ? operand.getIntegerLength() : 0;
		if (fraction == -1) {
			fraction = integer + intLength + 1;
		}
		final boolean negative = isNeg(operand);
		char[] array = operand.getArray();
		int location, guard;
		// With no integer digits the point itself stands in as the integer start, which bounds the
		// leftward carry scan.
		if (integer == -1) {
			location = fraction;
			integer = fraction - 1;
		} else {
			// For delta above zero location is the first digit after the point, so in "1.2345E2"
			// the guard is the 4, the first digit below the units of 123.45; for delta below zero
			// location is the point, so in "123.4E-1" the guard is the 3 of 12.34.
			location = integer + intLength + (delta > 0 ? 1 : 0);
		}		
		guard = location + delta;
		// limit is the index of the last digit of the significand.
		int limit =
			fractionLength == 0 ? integer + intLength - 1 : fraction
					+ fractionLength - 1;
		char c = array[guard], rc;
		boolean wipe, fifty;
		wipe = fifty = false;
		switch (mode) {
		case NORMAL:
			wipe = c >= '5';
			if (c == '5') {
				wipe = !(fifty = negative);
			}
			break;
		// On exactly 5 the digit at guard - 1 breaks the tie: odd steps up at once, even waits for
		// a later non-zero digit; in "1.25E1" the 2 is even and nothing follows, so 12.5 gives
		// "1.2E1".
		case HALF_EVEN:
			wipe = c >= '5';
			if (c == '5') {
				fifty = true;
				wipe = false;
				int testLoc = guard - 1;
				if (testLoc >= integer && ((array[testLoc] - '0') & 1) > 0) {
					fifty = false;
					wipe = true;
				}
			}
			break;
		case FLOOR:
			if (c == '0')
				fifty = negative;
			else
				wipe = negative;
			break;
		case CEILING:
			if (c == '0')
				fifty = !negative;
			else
				wipe = !negative;
			break;
		default:
			assert (false) : "_round must be called with a valid mode.";
			break;
		}
		// The tie scan skips the point as well as zeros, because with delta below zero the dropped
		// digits can run across it.
		if (fifty) {
			location = guard;
			while (location < limit) {
				rc = array[++location];
				if (rc != '0' && rc != '.') {
					wipe = !wipe;
					break;
				}
			}
		}
		// Carry: walk left from just before the guard over 9s and the point to the digit that
		// takes the +1.
		if (wipe) {
			location = guard;
			while (--location >= integer
					&& ((c = array[location]) == '9' || c == '.'));

			// The size starts with the exponent marker and its digits; a carry left of the point
			// adds the integer digits, the sign and one more for an all-9s overflow, while a carry
			// in the fraction also keeps the point and the fractional digits up to the carry.
			int length =  operand.getExponentLength() + 1;
			if (location < fraction) {
				length += intLength + (negative ? 1 : 0);
				if (location < integer) {
					++length;
				}
			} else {
				length += intLength + (negative ? 3 : 2);
				length += location - fraction;
			}
			result.allocate(length);
			char[] temp = result.getArray();
			length = result.getOffset();
			if (negative) {
				temp[length++] = '-';
			}
			// Writes the leading 1 for an all-9s carry, or the copied prefix plus the incremented
			// digit.
			if (location < integer) {
				temp[length++] = '1';
			} else {
				System.arraycopy(array, integer, temp, length, location
						- integer);
				length += (location - integer);
				temp[length++] = (char) (c + 1);
			}
			// Between the carried digit and the exponent the dropped integer digits come back as
			// zeros: "125E-1" (12.5) gives "130E-1", and "1.96E1" (19.6) needs no zeros and gives
			// "2E1".
			if (location < fraction) {
				int end = fraction - location - 2 + length;
				System.arraycopy(array, operand.getExponentOffset() - 1, temp,
						end, operand.getExponentLength() + 1);
				while (end > length) {
					temp[--end] = '0';
				}
			} else {
				// The carry landed after the point, so the exponent follows at once, as "1.2367E2"
				// (123.67) gives "1.24E2".
				System.arraycopy(array, operand.getExponentOffset() - 1, temp,
						length, operand.getExponentLength() + 1);
			}
			return;
		}
		// No carry: scan from the end down to the guard for the last digit that is neither zero
		// nor the point.
		location = limit + 1;
		while (location > guard) {
			if ((c = array[--location]) != '0' && c != '.')
				break;
		}
		// A scan ending left of the guard means nothing is dropped, and the operand is attached
		// unchanged.
		if (location < guard) {
			result.attach(array, offset, operand.getLength());
		} else {
			if (delta > 0) {
				// Write out the significand, then the exponent.
				int exponent = operand.getExponentOffset() - 1;
				// count covers the text before the guard, and the new length is the old one minus
				// the span from the guard to the exponent marker, so "1.2345E2" keeps "1.23" and
				// "E2".
				int count = guard - offset;
				int start = result.getOffset();
				result.allocate(operand.getLength() - (exponent - guard));
				
				char[] temp = result.getArray();
				System.arraycopy(array, offset, temp,
						start, count);
				System.arraycopy(array, exponent, temp,
						start + count, operand.getExponentLength() + 1);
				return;
			}
			// Negative exponent with no carry: the digits left of the guard already form the
			// rounded value and are attached without an exponent, so "123.4E-1" gives "12".
			if (guard > offset) {
				result.attach(array, offset, guard - offset);
			} else if (negative) {
				result.attach(CANON, OFFSETS[0], LENGTHS[0]);
			} else {
				result.attach(CANON, OFFSETS[1], LENGTHS[1]);
			}
		}
	}

	/**
	 * Chooses a lexical path from the exponent: none goes to _round, a positive exponent shorter
	 * than the fraction goes to roundWithExponent, and a positive exponent at least as long as the
	 * fraction means the value is whole and is attached unchanged, as with "1.25E2".
	 */
	private static void roundFloatOrDouble(XSNumeric result, XSNumeric operand, int mode) {
		// NaN, the infinities and zeros round to themselves, so their own text is reused.
		if (operand.isNaN() || operand.isInfinity() || operand.isZero()) {
			result.attach(
					operand.getArray(),
					operand.getOffset(),
					operand.getLength());
			return;
		}
		int exponent = operand.getExponent();
		int fractionalLength = operand.getFractionalLength();
		if (exponent == 0) {
			_round(result, operand, mode);
		} else if (exponent > 0) {
			if (exponent < fractionalLength) {
				roundWithExponent(result, operand, exponent, mode);
			} else {
				result.attach(
					operand.getArray(),
					operand.getOffset(),
					operand.getLength());
			}
		} else {
			// Shifting more places than there are integer digits means the magnitude is below 0.1,
			// so only FLOOR of a negative or CEILING of a positive moves away from zero: "5E-2"
			// floors to "0" and ceils to "1", "-5E-2" floors to "-1", and other modes give "0" or
			// "-0".
			if (-exponent > operand.getIntegerLength()) {
				int index;
				if (isNeg(operand)) {
					index = mode == FLOOR ? NEGATIVE_ONE : NEGATIVE_ZERO;
				} else {
					index = mode == CEILING ? POSITIVE_ONE : POSITIVE_ZERO;
				}
				result.attach(CANON, OFFSETS[index], LENGTHS[index]);
			} else {
				roundWithExponent(result, operand, exponent, mode);
			}
		}
	}	

	/**
	 * Adds a precision to the path above: a non-zero precision skips the lexical code and rounds
	 * with BigDecimal half-even, while a zero precision repeats the exponent-based choice of the
	 * two-argument form.
	 */
	private static void roundFloatOrDouble(XSNumeric result, XSNumeric operand,
			XSInteger precision, int mode) {
		if (operand.isNaN() || operand.isInfinity() || operand.isZero()) {
			result.attach(operand.getArray(), operand.getOffset(), operand
					.getLength());
			return;
		}
		// A non-zero precision goes through BigDecimal half-even; an xs:decimal (or xs:integer)
		// keeps its digits, a float or double is written back as a double string.
		if (!precision.isZero()) {
			BigDecimal big = new BigDecimal(operand.toString());
			BigDecimal robig;
			int places = precision.getIntegerValue();
			// A negative precision rounds left of the point: the value is moved that many places
			// left, rounded to a whole number and moved back, so 1250 at -2 becomes 12.50, then
			// 12, then 1200, and 1350 gives 1400.
			if (places < 0) {
				places = -places;
				robig = big.movePointRight(-places).setScale(0,
						BigDecimal.ROUND_HALF_EVEN).movePointLeft(-places);
			} else {
				// A positive precision keeps that many fractional digits; the operand's text is
				// rounded exactly, not its binary value, so 2.345 at 2 gives 2.34 and 2.355 gives
				// 2.36.
				robig = big.setScale(places, BigDecimal.ROUND_HALF_EVEN);
			}
			// Decimal results are written plain with trailing zeros stripped, so 1200 stays "1200"
			// and 2.50 becomes "2.5"; other results get Java's double string, such as "2.34" or
			// "1200.0".
			result.attach(result instanceof XSDecimal ? robig.stripTrailingZeros().toPlainString()
					: String.valueOf(robig.doubleValue()));
			return;
		}
		int exponent = operand.getExponent();
		int fractionalLength = operand.getFractionalLength();
		if (exponent == 0) {
			_round(result, operand, mode);
		} else if (exponent > 0) {
			if (exponent < fractionalLength) {
				roundWithExponent(result, operand, exponent, mode);
			} else {
				result.attach(operand.getArray(), operand.getOffset(), operand.getLength());
			}
		} else if (-exponent > operand.getIntegerLength()) {
			int index;
			if (isNeg(operand)) {
				index = mode == FLOOR ? NEGATIVE_ONE : NEGATIVE_ZERO;
			} else {
				index = mode == CEILING ? POSITIVE_ONE : POSITIVE_ZERO;
			}
			result.attach(CANON, OFFSETS[index], LENGTHS[index]);
		} else {
			roundWithExponent(result, operand, exponent, mode);
		}
	}	

	/**
	 * Returns how many leading characters to keep so trailing zeros after the point go while one
	 * fractional digit stays: "2.5000" gives 3 for "2.5", "2.0000" gives 3 for "2.0", and "250"
	 * with no point gives 3.
	 */
	private static int rTrim(String string) {
		int offset, length;
		length = string.length();
		if ((offset = 1 + string.indexOf('.')) > 0) {
			while (--length > offset && string.charAt(length) == '0') {}
			++length;
		}
		return length;
	}

	private static void safeCast(TypedValue result, TypedValue operand) {
		try {
			// Copies operand into result through castFrom with the current DynamicContext; a
			// TLException is caught and only checked by an assertion.
			result.castFrom(DynamicContext.getInstance(), operand);
		} catch (TLException x) {
			// Assertion: cast is supposed to be safe.
			assert (false) : "Numerics::safeCast(): cast is supposed to be safe.";
		}
	}
}
