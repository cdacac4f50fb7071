/*
 * Gives every ResultAccumulator callback an empty body, so a subclass overrides only the ones it
 * needs and the rest are ignored.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * This abstract class implements an <code>ResultAccumulator</code> that
 * ignores your returned results.
 */
public abstract class AbstractResultAccumulator
	implements ResultAccumulator
{
	public void accumulate(CharArrayReference uri, PropertyAccessor properties)
		throws TLException
	{
	}
	
	/**
	 * @see com.drabenix.xquery.io.ResultAccumulator#accumulate(java.lang.String)
	 */
	public void accumulate(String source) throws TLException
	{
	}

    public void setComplete() 
    	throws TLException
    {
    }
    
	/**
	 * Errors arrive here without being rethrown; a subclass must override this to act on them.
	 */
	public void notify(Priority priority, TLException error)
		throws TLException
	{
	}
}
