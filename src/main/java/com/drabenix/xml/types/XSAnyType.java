package com.drabenix.xml.types;

/**
 * xs:anyType, the root of the type hierarchy. Its values (and those of the other abstract types
 * below it, when they stand for themselves) are held as their plain lexical form.
 */
public class XSAnyType extends TypedValue
{
	public int getTypeId()
	{
		return 1;
	}

	/**
	 * Any text is valid, even an empty string. The canonical form is the text as held, without
	 * whitespace processing.
	 */
	protected boolean parse(String lexical)
	{
		return true;
	}

	protected String canonical()
	{
		return toString();
	}
}
