/*
 * Checks a boolean option value with XSDBoolean.parse. A value that does not parse produces a
 * warning that lists the accepted spellings. validateValueAndGet returns the parsed Boolean, or
 * null after that warning.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

public class BooleanOption extends AbstractOption
{
    /**
     * Only used as the schema text in warnings; XSDBoolean.parse alone decides which values are
     * accepted.
     */
    public static final String ENUMERATION = "true|false|1|0";
    
    public BooleanOption(QName name)
    {
        super(name);    
    }
    
	public boolean validateValue(QueryRuntime runtime,
			CharArrayReference value) throws TLException
    {
        // A null result from the parser means the value is not a valid boolean.
        boolean ok = XSDBoolean.parse(value, false) != null;
        if (!ok)
        {
			runtime.warning(StaticException.invalidOptionValue(
						value.toString(), getName().toString(), 
						ENUMERATION));
        }
        return ok;
    }
    
	public Object validateValueAndGet(QueryRuntime runtime,
			CharArrayReference value) throws TLException
    {
        Boolean b = XSDBoolean.parse(value, false);
        if (b == null)
        {
        	issueInvalidValueWarning(runtime, value, ENUMERATION);
        }
        return b;
    }
}
