package com.drabenix.xml.types;

/**
 * xdt:untypedAtomic: the atomic value of untyped data, cast on demand to the type an operation
 * needs.
 */
public class XSUntypedAtomic extends XSAnyAtomicType
{
	public int getTypeId()
	{
		return 4;
	}

	protected String whitespace(String lexical)
	{
		return lexical;
	}

	protected boolean parse(String lexical)
	{
		// Every lexical form is accepted, and no cast happens here.
		return true;
	}

	protected String canonical()
	{
		return toString();
	}

	protected boolean isStringLike()
	{
		return true;
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		// Compared as a string, so untyped data against xs:string or xs:anyURI needs no cast.
		return XSString.compareStrings(this, other);
	}

	public boolean effectiveBooleanValue()
	{
		return m_length > 0;
	}
}
