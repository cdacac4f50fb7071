/*
 * Accepts a tag of 1 to 8 letters followed by hyphenated subtags of 1 to 8 letters or digits, such
 * as en-US.
 */
package com.drabenix.xml.types;

/**
 * xs:language: a language tag as of RFC 3066.
 */
public class XSLanguage extends XSToken
{
	public int getTypeId()
	{
		return 34;
	}

	private static final java.util.regex.Pattern LEXICAL = java.util.regex.Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

	protected boolean isValid(String value)
	{
		return LEXICAL.matcher(value).matches();
	}
}
