package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:QName: a namespace URI with a local name, written with a prefix bound to the URI.
 */
public class XSQName extends AbstractQualifiedType
{
	public XSQName()
	{
	}

	public XSQName(String lexical)
	{
		attach(lexical);
	}

	public XSQName(CharArrayReference lexical)
	{
		attach(lexical);
	}

	public XSQName(char[] array, int offset, int length)
	{
		attach(array, offset, length);
	}

	/**
	 * A name from a prefix (null for none) and a local name.
	 */
	public XSQName(CharArrayReference prefix, CharArrayReference localName)
	{
		// The prefix and local name are joined into lexical text and parsed as one name. A null
		// prefix gives an unprefixed name.
		attach(prefix == null ? localName.toString() : prefix + ":" + localName);
	}

	public int getTypeId()
	{
		return 46;
	}

	/**
	 * Attaches the local name of this name to an NCName.
	 */
	public void getLocalName(XSNCName result)
	{
		// An empty name has no local name, so the result is emptied rather than attached.
		if (isEmpty())
			result.makeEmpty();
		else
			result.attach(getLocalName());
	}
}
