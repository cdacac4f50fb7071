package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

/**
 * Base class of the options; holds the option's name and issues
 * warnings for invalid option values.
 */
abstract class AbstractOption implements Option
{
    private final QName m_name;

    protected AbstractOption(QName name)
    {
        m_name = name;
    }
    
    public final QName getName()
    {
        return m_name;
    }

	protected final void issueInvalidValueWarning(
			QueryRuntime runtime, CharArrayReference value,
			String schema)
		throws TLException
	{
		// A null value is reported as an empty string instead of failing.
		runtime.warning(StaticException.invalidOptionValue
				(value != null ? value.toString() : "", 
				 getName().toString(), schema));
	}
}
