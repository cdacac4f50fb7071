/*
 * Checks a file-path option value by building a java.io.File from it. A null value produces a
 * warning and counts as invalid. validateValueAndGet returns the File, or null after the warning.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

import java.io.File;

public class FileOption extends AbstractOption
{

	public FileOption(QName name)
	{
		super(name);
	}
	
	public boolean validateValue(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		boolean isPath = false;
		try
		{
			if(value != null)
			{
				// Constructing a File does not touch the file system, so any non-null string
				// passes, whether or not the path exists.
				new File(value.toString()); 
				isPath = true;
			}
		}
		catch (Exception nfe)
		{ }
		if (!isPath) 
		{ 
			runtime.warning(
					StaticException.invalidOptionValue(
							String.valueOf(value), 
							getName().toString(), "a valid file path"));
		}
		return isPath;
	}
	
	public Object validateValueAndGet(QueryRuntime runtime, CharArrayReference value) throws TLException
	{
		File fd = null;
		try 
		{
			if(value != null) 
			{
				// This cannot throw for a non-null string, so fd is null only when value is null.
				fd = new File(value.toString());
			}
		}
		catch (Exception nfe)
		{}
		if (fd == null) 
		{ 
			issueInvalidValueWarning(runtime, value, "a valid file path");
		}
		return fd;
	}
	
}
