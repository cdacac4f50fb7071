/*
 * Checks a float option value with Java's float parsing. A null or unparsable value produces a
 * warning and counts as invalid. validateValueAndGet returns the Float, or null after the warning.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

public class FloatOption extends AbstractOption
{
	public FloatOption(QName name)
	{
		super(name);
	}
	
	public boolean validateValue(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		boolean isFloat = false;
		try
		{
			// A null value skips parsing, so it counts as invalid; String.valueOf renders it as
			// "null" in the warning.
			if(value != null)
			{
				// Surrounding whitespace is trimmed, and a value too large for a float becomes
				// Infinity instead of failing.
				Float.parseFloat(value.toString()); 
				isFloat = true;
			}
		}
		catch (NumberFormatException nfe)
		{ }
		if (!isFloat) 
		{ 
			runtime.warning(
					StaticException.invalidOptionValue(
						String.valueOf(value), 
						getName().toString(), "a float"));
		}
		return isFloat;
	}
	
	public Object validateValueAndGet(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		Float jf = null;
		try 
		{
			if(value != null) 
			{
				// A NumberFormatException leaves jf null, which triggers the warning below.
				jf = new Float(value.toString());
			}
		}
		catch (NumberFormatException nfe)
		{}
		if (jf == null) 
		{ 
			issueInvalidValueWarning(runtime, value, "a float");
		}
		return jf;
	}
	
}
