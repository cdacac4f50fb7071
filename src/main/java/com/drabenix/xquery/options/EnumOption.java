package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

public class EnumOption extends AbstractOption
{
	/**
	 * The possible values of this enumeration.
	 * These values are CharArrayReferences so as to match
	 * the type of the value passed to the validate functions
	 * of this instance. 
	 */
	final CharArrayReference[] m_values;
	/**
	 * The allowed values separated by spaces, with a trailing space, used in warning messages.
	 */
	final String m_valuesString;
	
	public EnumOption(QName name, CharArrayReference[] values)
	{
		super(name);
		m_values = values;
		UnsyncStringBuffer usb = new UnsyncStringBuffer();
		for(int i = 0; i < m_values.length; i++)
		{
		    usb.append(m_values[i]).append(" "); 
		}
		m_valuesString = usb.toString();
	}
	
	public boolean validateValue(QueryRuntime runtime,
			CharArrayReference value) throws TLException
	{
		boolean found = false;
	
		if(value != null)
		{
			for(int i = 0; i < m_values.length; i++)
			{
				// Matching is by CharArrayReference.equals, so values must be given in the same
				// form as the stored ones.
				if(m_values[i].equals(value))
				{
					found = true;
					break;
				}
			}
		}
		
		if(!found)  
		{ 
			issueInvalidValueWarning(runtime, value, m_valuesString);  
		}
		
		return found;	
	}
	
	public Object validateValueAndGet(QueryRuntime runtime,
			CharArrayReference value) throws TLException
	{
		// Returns the matched input reference itself, not the stored entry.
		return validateValue(runtime, value) ? value : null; 
	}
	
}
