package com.drabenix.xml.types;

/**
 * xs:NMTOKENS: a list of NMTOKENs.
 */
public class XSNMTokens extends XSList
{
	public int getTypeId()
	{
		return 40;
	}

	/**
	 * Each token must be a valid NMTOKEN or the whole list fails.
	 */
	protected TypedValue newItem()
	{
		return new XSNMToken();
	}
}
