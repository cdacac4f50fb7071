package com.drabenix.xml.types;

/**
 * Thrown when a value does not fit the primitive type a caller asks for; the caller then goes on
 * with the exact (BigDecimal) form of the value.
 */
public class OverflowException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OverflowException(String value)
	{
		super(value);
	}
}
