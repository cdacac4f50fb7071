/*
 * Checks an integer option value with Java's int parsing. A null or unparsable value produces a
 * warning and counts as invalid. validateValueAndGet returns the Integer, or null after the
 * warning.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

public class IntegerOption extends AbstractOption
{
	public IntegerOption(QName name)
	{
		super(name);
	}
	
	public boolean validateValue(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		boolean isInt = false;
		try
		{
			// A null value skips parsing, so it counts as invalid; String.valueOf renders it as
			// "null" in the warning.
			if(value != null)
			{
				// The value must fit the int range: "2147483647" passes but "2147483648" throws
				// and is reported. Whitespace is not trimmed.
				Integer.parseInt(value.toString()); 
				isInt = true;
			}
		}
		catch (NumberFormatException nfe)
		{ }
		if (!isInt) 
		{ 
			runtime.warning(
					StaticException.invalidOptionValue(
						String.valueOf(value), getName().toString(), "an integer"));
		}
		return isInt;
	}
	
	public Object validateValueAndGet(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		Integer ji = null;
		try 
		{
			if(value != null) 
			{
				// A NumberFormatException leaves ji null, which triggers the warning below.
				ji = new Integer(value.toString());
			}
		}
		catch (NumberFormatException nfe)
		{}
		if (ji == null) 
		{ 
			issueInvalidValueWarning(runtime, value, "an integer");
		}
		return ji;
	}
	
}
