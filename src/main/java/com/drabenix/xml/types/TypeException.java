package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.util.HashMap;
import java.util.Map;

/**
 * Errors of the type system: casts, comparisons and value ranges, with the codes of the XQuery
 * 1.0 specification.
 */
public class TypeException extends TLException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Message patterns keyed by the internal error code. invalidCast and invalidValue share a key
	 * and differ only in the XQuery code.
	 */
	private static final Map<String, String> MESSAGES = new HashMap<String, String>();

	static
	{
		MESSAGES.put("xml-type-00001", "Cannot cast [{0}] to [{1}].");
		MESSAGES.put("xml-type-00002", "Casting from [{0}] to [{1}] is not allowed.");
		MESSAGES.put("xml-type-00003", "Values of types [{0}] and [{1}] cannot be compared.");
		MESSAGES.put("xml-type-00004", "The effective boolean value of a [{0}] is not defined.");
		MESSAGES.put("xml-type-00005", "The value [{0}] is out of the range of [{1}].");
	}

	private final Object[] m_arguments;

	/**
	 * Instances come only from the factory methods below. The arguments fill {0} and {1} in order.
	 */
	private TypeException(String errorCode, String xqCode, Object... arguments)
	{
		super(errorCode, xqCode);
		m_arguments = arguments;
	}

	/**
	 * FORG0001: the value is not a legal lexical form of the target type.
	 */
	public static TypeException invalidCast(String value, String castType)
	{
		return new TypeException("xml-type-00001", "FORG0001", value, castType);
	}

	/**
	 * FOCA0002: the value (NaN or an infinity) has no image in the target type.
	 */
	public static TypeException invalidValue(String value, String castType)
	{
		return new TypeException("xml-type-00001", "FOCA0002", value, castType);
	}

	/**
	 * XPTY0004: the casting table does not allow the cast.
	 */
	public static TypeException castNotAllowed(String sourceType, String castType)
	{
		return new TypeException("xml-type-00002", "XPTY0004", sourceType, castType);
	}

	/**
	 * XPTY0004: the two types have no order or equality between them.
	 */
	public static TypeException notComparable(String type1, String type2)
	{
		return new TypeException("xml-type-00003", "XPTY0004", type1, type2);
	}

	/**
	 * FORG0006: the effective boolean value of the type is not defined.
	 */
	public static TypeException noEffectiveBooleanValue(String type)
	{
		return new TypeException("xml-type-00004", "FORG0006", type);
	}

	/**
	 * FODT0001 (dates) or FOAR0002 (numbers): the result is out of the range of the type.
	 */
	public static TypeException overflow(String value, String type, boolean isDate)
	{
		// The same message key gives FODT0001 for date and time types and FOAR0002 for numbers.
		return new TypeException("xml-type-00005", isDate ? "FODT0001" : "FOAR0002", value, type);
	}

	/**
	 * Puts the XQuery code before the pattern, as in "FORG0001:Cannot cast [{0}] to [{1}].". An
	 * unknown error code gives null. The locale is not used.
	 */
	public String getUnformatedMessage(String locale)
	{
		String message = MESSAGES.get(m_errorCode);
		if (m_xqCode != null && message != null)
			message = m_xqCode + ":" + message;
		return message;
	}

	public Object[] getArguments()
	{
		return m_arguments;
	}

	public boolean isInternationalizable()
	{
		return true;
	}
}
