/*
 * Maps an operand category code to the method that evaluates a less-than comparison, through one
 * shared instance named "less-than". flip gives the greater-than operator, since a < b holds
 * exactly when b > a.
 */
package com.drabenix.xquery.operator;

import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.Comparison;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.dynamic.Strings;

public final class LessThan extends BuiltInOperator {

	/**
	 * Built once when the class loads; the Operator constructor assigns its unique identifier and
	 * registers it in the global operator table.
	 */
	private static final LessThan INSTANCE = new LessThan();

	public static LessThan getInstance() {
		return INSTANCE;
	}

	private LessThan() {
		super("less-than");
	}

	public final Operator flip() {
		return GreaterThan.getInstance();
	}

	/**
	 * Only category picks the result and general is ignored. Codes with no case, such as 44 or 56,
	 * fall to the dynamic comparison.
	 */
	public final MethodInfo dispatch(final int category, final boolean general) {

		switch (category) {

		case 10:
		case 11:
		case 12:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 46:
			return Comparison.LESS_THAN;

		case 13:
		case 17:
		case 33:
		case 38:
		case 41:
		case 42:
		case 45:
		case 47:
		case 51:
		case 52:
		case 53:
		case 54:
			return Numerics.COMPARE;

		case 32:
			return Numerics.COMPARE_NATIVE_INT;

		case 35:
			return Numerics.COMPARE_NATIVE_LONG;

		case 14:
			return Dates.COMPARE_DATES;

		case 15:
			return Dates.COMPARE_DATETIMES;

		case 49:
			return Dates.COMPARE_TIMES;

		case 55:
			return Dates.COMPARE_YEAR_MONTH_DURATIONS;

		case 16:
			return Dates.COMPARE_DAY_TIME_DURATIONS;

		case 19:
			return Dates.COMPARE_DURATIONS;

		case 18:
			return Numerics.LESS_THAN_DOUBLE;

		case 22:
			return Numerics.LESS_THAN_FLOAT;

		case 20:
		case 21:
		case 29:
		case 30:
		case 31:
		case 34:
		case 36:
		case 37:
		case 39:
		case 40:
		case 43:
		case 48:
		case 50:
		case 57:
		case 58:
			return Strings.COMPARE;

		// Reached for any code not listed above, including negative ones.
		default:
			return DynamicComparison.LESS_THAN;

		}

	}

}
