/*
 * Checks an xs:dayTimeDuration option value by constructing an XSDayTimeDuration and calling its
 * validate method. Unlike the other options, validateValueAndGet raises a runtime error built from
 * an invalid-cast exception and returns null, rather than issuing a warning.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypeException;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xquery.QueryRuntime;

public class DayTimeDurationOption extends AbstractOption
{
    public DayTimeDurationOption(QName name)
    {
        super(name);
    }
    
	public boolean validateValue(QueryRuntime runtime,
			CharArrayReference value) throws TLException
    {
        return (new XSDayTimeDuration(value)).validate(runtime);
    }
    
	public Object validateValueAndGet(QueryRuntime runtime,
			CharArrayReference value) throws TLException
    {
        XSDayTimeDuration dtd = new XSDayTimeDuration(value);
        
        if (!dtd.validate(runtime))
        {
			runtime.error(TypeException.invalidCast(value.toString(), 
						"xs:dayTimeDuration"));
            // Callers then receive null, as they do for any other failed option.
            dtd = null;
        }
        return dtd;
    }
}
