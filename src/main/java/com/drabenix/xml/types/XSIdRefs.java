package com.drabenix.xml.types;

/**
 * xs:IDREFS: a list of IDREFs.
 */
public class XSIdRefs extends XSList
{
	public int getTypeId()
	{
		return 31;
	}

	/**
	 * Each whitespace-separated token must be a valid IDREF.
	 */
	protected TypedValue newItem()
	{
		return new XSIdRef();
	}
}
