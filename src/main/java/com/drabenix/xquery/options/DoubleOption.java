/*
 * Checks a double option value with Java's double parsing. A null or unparsable value produces a
 * warning and counts as invalid. validateValueAndGet returns the Double, or null after the
 * warning.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

public class DoubleOption extends AbstractOption
{
	public DoubleOption(QName name)
	{
		super(name);
	}
	
	public boolean validateValue(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		boolean isDouble = false;
		try
		{
			// A null value skips parsing, so it counts as invalid; String.valueOf renders it as
			// "null" in the warning.
			if(value != null)
			{
				// Java's double parsing trims surrounding whitespace and accepts forms such as
				// "1e3", "NaN" and "Infinity".
				Double.parseDouble(value.toString()); 
				isDouble = true;
			}
		}
		catch (NumberFormatException nfe)
		{ }
		if (!isDouble) 
		{ 
			runtime.warning(
					StaticException.invalidOptionValue(
						String.valueOf(value), getName().toString(), "a double"));
		}
		return isDouble;
	}
	
	public final Object validateValueAndGet(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		Double jd = null;
		try 
		{
			if(value != null) 
			{
				// A NumberFormatException leaves jd null, which triggers the warning below.
				jd = new Double(value.toString());
			}
		}
		catch (NumberFormatException nfe)
		{}
		if (jd == null) 
		{ 
			issueInvalidValueWarning(runtime, value, "a double");
		}
		return jd;
	}
	
}
