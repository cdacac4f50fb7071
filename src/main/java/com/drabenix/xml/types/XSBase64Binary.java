/*
 * Holds base64Binary values as decoded bytes: parse decodes the lexical form with the JDK decoder,
 * canonical re-encodes them, and attach or a cast from hexBinary fills the bytes directly.
 */
package com.drabenix.xml.types;

import java.util.Base64;

/**
 * xs:base64Binary: binary data in Base64 (RFC 2045, whitespace ignored).
 */
public class XSBase64Binary extends AbstractParsedType
{
	protected byte[] m_bytes;

	public int getTypeId()
	{
		return 11;
	}

	protected boolean parse(String lexical)
	{
		String compact = lexical.replace(" ", "");
		// After spaces are dropped, the length must be a multiple of four; six characters, for
		// example, are rejected before decoding.
		if ((compact.length() & 3) != 0)
			return false;
		try
		{
			m_bytes = Base64.getDecoder().decode(compact);
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	protected String canonical()
	{
		return Base64.getEncoder().encodeToString(m_bytes);
	}

	protected boolean convert(TypedValue source)
	{
		if (!(source instanceof XSHexBinary))
			return false;
		try
		{
			attach(((XSHexBinary) source).getBytes());
		}
		catch (java.io.IOException e)
		{
			return false;
		}
		return true;
	}

	public void attach(byte[] bytes)
	{
		if (bytes == null)
		{
			makeEmpty();
			return;
		}
		m_bytes = bytes;
		attachCanonical(canonical());
		// Assigned again after attachCanonical so that the field ends up holding the caller's
		// array.
		m_bytes = bytes;
	}

	public byte[] getBytes()
	{
		return ensureParsed() ? m_bytes : new byte[0];
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		if (!(other instanceof XSBase64Binary))
			return super.compareValue(other);
		return java.util.Arrays.compare(m_bytes, ((XSBase64Binary) other).m_bytes);
	}
}
