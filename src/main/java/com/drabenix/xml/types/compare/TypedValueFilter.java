package com.drabenix.xml.types.compare;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

/**
 * A value comparison (eq, ne, lt, le, gt, ge) applied to a value against a constant.
 */
public abstract class TypedValueFilter
{
	/**
	 * Each comparison is a single instance, so accepts() can test identity against NOT_EQUALS.
	 */
	private static final TypedValueFilter EQUALS = new TypedValueFilter("eq") {
		protected boolean holds(int c) { return c == 0; }
	};
	private static final TypedValueFilter NOT_EQUALS = new TypedValueFilter("ne") {
		protected boolean holds(int c) { return c != 0; }
	};
	private static final TypedValueFilter LESS_THAN = new TypedValueFilter("lt") {
		protected boolean holds(int c) { return c < 0; }
	};
	private static final TypedValueFilter LESS_THAN_OR_EQUAL = new TypedValueFilter("le") {
		protected boolean holds(int c) { return c <= 0; }
	};
	private static final TypedValueFilter GREATER_THAN = new TypedValueFilter("gt") {
		protected boolean holds(int c) { return c > 0; }
	};
	private static final TypedValueFilter GREATER_THAN_OR_EQUAL = new TypedValueFilter("ge") {
		protected boolean holds(int c) { return c >= 0; }
	};

	private final String m_name;

	/**
	 * Private, so these six filters are the only instances. The identity test in accepts() relies
	 * on this.
	 */
	private TypedValueFilter(String name)
	{
		m_name = name;
	}

	/**
	 * True when the comparison of a value with the constant (the sign of value - constant) holds.
	 */
	protected abstract boolean holds(int comparison);

	/**
	 * Tests the value against the constant; NaN compares unequal to everything.
	 */
	public boolean accepts(TypedValue constant, TypedValue value) throws TLException
	{
		// With NaN on either side every comparison is false except ne, which is true. For example,
		// NaN ne NaN holds.
		if (isNaN(constant) || isNaN(value))
			return this == NOT_EQUALS;
		// The value is compared to the constant, so lt holds when the value is less than the
		// constant.
		return holds(value.compare(constant));
	}

	private static boolean isNaN(TypedValue value)
	{
		return value instanceof com.drabenix.xml.types.XSNumeric && ((com.drabenix.xml.types.XSNumeric) value).isNaN();
	}

	public String getName()
	{
		return m_name;
	}

	public static TypedValueFilter getEquals()
	{
		return EQUALS;
	}

	public static TypedValueFilter getNotEquals()
	{
		return NOT_EQUALS;
	}

	public static TypedValueFilter getLessThan()
	{
		return LESS_THAN;
	}

	public static TypedValueFilter getLessThanOrEqual()
	{
		return LESS_THAN_OR_EQUAL;
	}

	public static TypedValueFilter getGreaterThan()
	{
		return GREATER_THAN;
	}

	public static TypedValueFilter getGreaterThanOrEqual()
	{
		return GREATER_THAN_OR_EQUAL;
	}
}
