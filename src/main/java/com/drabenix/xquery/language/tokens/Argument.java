/*
 * Holds one declared parameter of a function signature: an int type code, whether several values
 * may be given, and whether the parameter must be supplied.
 */
package com.drabenix.xquery.language.tokens;

public class Argument
{
	private int type;
	private boolean multipleAllowed;
	private boolean isRequired;


	public Argument(int type, boolean multipleAllowed, boolean isRequired)
	{
		this.type = type;
		this.multipleAllowed = multipleAllowed;
		this.isRequired = isRequired;
	}

	public final int getType()
	{
		return type;
	}

    public final boolean areMultipleAllowed()
    {
        return multipleAllowed;
    }

	public final boolean isRequired()
	{
		return isRequired;
	}

	public final boolean verifyType(int argcType)
	{
		// a type of 0 accepts any argument type
		return type==argcType || type==0;
	}
}
