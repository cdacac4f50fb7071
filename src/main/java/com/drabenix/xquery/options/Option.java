package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

/**
 * A named option that checks a textual value, reporting problems through the query runtime.
 */
public interface Option
{
    QName getName();
    
    /**
     * Returns whether the value is acceptable; an invalid value is reported to the runtime, not
     * thrown.
     */
    boolean validateValue(QueryRuntime runtime, CharArrayReference value) throws TLException;
    
    /**
     * Validates the option's value and converts it to the respective
     * Java object.
     * 
     * @param runtime the query runtime used to report invalid values
     * @param value the CharArrayReference containing the option's value
     * @return the corresponding Java object, or null if the value could
     * not be converted
     */
    Object validateValueAndGet(QueryRuntime runtime,
			CharArrayReference value) throws TLException;
    
}
