/*
 * Built-in math module whose static functions compute double results with java.lang.Math, writing
 * into a caller-supplied XSDouble that each one returns. Every one-operand function makes the
 * result empty when its operand is empty and otherwise attaches the Math value; power does the
 * same with two operands. The single instance registers the module URI and the descriptor resource
 * loaded beside the class.
 */
package com.drabenix.xquery.module.builtin.math;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xquery.module.BuiltInModule;

/**
 * Built in module for scientific maths: sin, cos etc.
 *
 */
public final class MathFunctions extends BuiltInModule
{
	private MathFunctions()
	{
		// The descriptor is read as a resource from this class's package, and getResourceAsStream
		// gives null if it is absent.
		super(MODULE_URI, MathFunctions.class.getResourceAsStream("module-descriptor.xml"));
	}

	public static final MathFunctions getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Ignores result and returns the shared PI value, so the caller's result object is left
	 * untouched.
	 */
	public static final XSDouble pi(XSDouble result)
	{
		return PI;
	}

	public static final XSDouble sin(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.sin(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble cos(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.cos(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble tan(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.tan(operand.getDoubleValue()));
		}
		return result;
	}

	/**
	 * Math.asin yields NaN for operands outside -1 to 1, so asin(2) attaches NaN rather than
	 * raising an error; acos behaves the same.
	 */
	public static final XSDouble asin(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.asin(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble acos(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.acos(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble atan(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.atan(operand.getDoubleValue()));
		}
		return result;
	}

	/**
	 * For example, an operand of 180 attaches about 3.14159, and radiansToDegrees maps that back
	 * to 180.
	 */
	public static final XSDouble degreesToRadians(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.toRadians(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble radiansToDegrees(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.toDegrees(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble exp(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.exp(operand.getDoubleValue()));
		}
		return result;
	}

	/**
	 * Natural logarithm: per Math.log, an operand of 0 attaches negative infinity and a negative
	 * operand attaches NaN.
	 */
	public static final XSDouble log(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.log(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble squareRoot(XSDouble result, XSDouble operand)
	{
		if(operand.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.sqrt(operand.getDoubleValue()));
		}
		return result;
	}

	public static final XSDouble power(XSDouble result, XSDouble operand, XSDouble exponent)
	{
		// Either empty operand empties the result, so power((), 2) is empty; otherwise Math.pow
		// applies, and 2 with 10 gives 1024.
		if(operand.isEmpty() || exponent.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			result.attach(java.lang.Math.pow(operand.getDoubleValue(), exponent.getDoubleValue()));
		}
		return result;
	}

	// MODULE_URI must be initialised before INSTANCE, whose constructor uses it
	private static final CharArrayReference MODULE_URI = new CharString("xquery:modules:math");
	private static final MathFunctions INSTANCE = new MathFunctions();
	private static final XSDouble PI = new XSDouble(3.14159265358979323846);
}
