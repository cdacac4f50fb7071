package com.drabenix.xml.types;

/**
 * xs:hexBinary: binary data written as pairs of hex digits (upper case when canonical).
 */
public class XSHexBinary extends AbstractParsedType
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	protected byte[] m_bytes;

	public int getTypeId()
	{
		return 28;
	}

	protected boolean parse(String lexical)
	{
		int n = lexical.length();
		// An odd count leaves half a byte; the empty string is a valid value of no bytes.
		if ((n & 1) != 0)
			return false;
		byte[] bytes = new byte[n / 2];
		for (int i = 0; i < n; i += 2)
		{
			int high = Character.digit(lexical.charAt(i), 16);
			int low = Character.digit(lexical.charAt(i + 1), 16);
			if (high < 0 || low < 0)
				return false;
			bytes[i / 2] = (byte) (high << 4 | low);
		}
		m_bytes = bytes;
		return true;
	}

	protected String canonical()
	{
		StringBuilder b = new StringBuilder(m_bytes.length * 2);
		for (byte x : m_bytes)
			b.append(DIGITS[(x >> 4) & 15]).append(DIGITS[x & 15]);
		return b.toString();
	}

	protected boolean convert(TypedValue source)
	{
		if (!(source instanceof XSBase64Binary))
			return false;
		attach(((XSBase64Binary) source).getBytes());
		return true;
	}

	public void attach(byte[] bytes)
	{
		if (bytes == null)
		{
			makeEmpty();
			return;
		}
		// The array is kept, not copied, so the caller must not change it afterwards.
		m_bytes = bytes;
		attachCanonical(canonical());
		m_bytes = bytes;
	}

	/**
	 * Returns the bytes (none for an invalid value); declared to throw as the decoding of a binary value may.
	 */
	public byte[] getBytes() throws java.io.IOException
	{
		return ensureParsed() ? m_bytes : new byte[0];
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		if (!(other instanceof XSHexBinary))
			return super.compareValue(other);
		return java.util.Arrays.compare(m_bytes, ((XSHexBinary) other).m_bytes);
	}
}
