package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Creates empty values of the built-in types by type id (the ids of DataTypes.NAMES).
 */
public final class TypedValueFactory
{
	private TypedValueFactory()
	{
	}

	/**
	 * Returns a new empty value of a type, or null for an id without a type.
	 */
	public static TypedValue typedValueFor(int typeId)
	{
		// Ids are the indexes of DataTypes.NAMES. Ids 6 to 9, 56 and any others not listed give
		// null.
		switch (typeId)
		{
		case 1: return new XSAnyType();
		case 2: return new XSAnySimpleType();
		case 3: return new XSAnyAtomicType();
		case 4: return new XSUntypedAtomic();
		case 5: return new XDTUntyped();
		case 10: return new XSAnyURI();
		case 11: return new XSBase64Binary();
		case 12: return new XSBoolean();
		case 13: return new XSByte();
		case 14: return new XSDate();
		case 15: return new XSDateTime();
		case 16: return new XSDayTimeDuration();
		case 17: return new XSDecimal();
		case 18: return new XSDouble();
		case 19: return new XSDuration();
		case 20: return new XSEntities();
		case 21: return new XSEntity();
		case 22: return new XSFloat();
		case 23: return new XSGDay();
		case 24: return new XSGMonth();
		case 25: return new XSGMonthDay();
		case 26: return new XSGYear();
		case 27: return new XSGYearMonth();
		case 28: return new XSHexBinary();
		case 29: return new XSId();
		case 30: return new XSIdRef();
		case 31: return new XSIdRefs();
		case 32: return new XSInt();
		case 33: return new XSInteger();
		case 34: return new XSLanguage();
		case 35: return new XSLong();
		case 36: return new XSName();
		case 37: return new XSNCName();
		case 38: return new XSNegativeInteger();
		case 39: return new XSNMToken();
		case 40: return new XSNMTokens();
		case 41: return new XSNonNegativeInteger();
		case 42: return new XSNonPositiveInteger();
		case 43: return new XSNormalizedString();
		case 44: return new XSNotation();
		case 45: return new XSPositiveInteger();
		case 46: return new XSQName();
		case 47: return new XSShort();
		case 48: return new XSString();
		case 49: return new XSTime();
		case 50: return new XSToken();
		case 51: return new XSUnsignedByte();
		case 52: return new XSUnsignedInt();
		case 53: return new XSUnsignedLong();
		case 54: return new XSUnsignedShort();
		case 55: return new XSYearMonthDuration();
		case 57: return new XSRestrictedXPath();
		case 58: return new XSXPath();
		default: return null;
		}
	}

	/**
	 * Returns a new value of a type holding a lexical form.
	 */
	public static TypedValue typedValueFor(int typeId, CharArrayReference lexical)
	{
		// typeId must have a type here. An id without one gives null, and the attach fails with
		// NullPointerException.
		TypedValue value = typedValueFor(typeId);
		value.attach(lexical);
		return value;
	}

	/**
	 * Returns a new value of a type cast from another value; it is empty when the value cannot
	 * be cast.
	 */
	public static TypedValue typedValueFor(int typeId, TypedValue source)
	{
		// The same precondition applies: an id without a type fails before the cast.
		TypedValue value = typedValueFor(typeId);
		try
		{
			// Any TLException, FORG0001 or XPTY0004 alike, is swallowed. An empty result is the
			// only sign of failure.
			value.castFrom(source);
		}
		catch (TLException e)
		{
			value.makeEmpty();
		}
		return value;
	}
}
