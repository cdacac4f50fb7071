package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.Atomizer;

public class NavAllCacheSequence extends CacheSequence
{
	private Atomizer m_atomizer;
	
    /**
     * Constructor for NavAllCacheSequence.
     */
    public NavAllCacheSequence (String debugImage, QueryRuntime runtime, CacheDescriptor descriptor, int identifier)
    {
        super (debugImage, runtime, descriptor, identifier);
    }

    /**
     *  This method constructs a cache sequence which operates only upon a 
     *  sub-range of the underlying cache entry's information.
     */
    public NavAllCacheSequence (String debugImage, QueryRuntime runtime, CacheDescriptor descriptor, int identifier,
            CacheSequence underlyingSequence)
    {
        super (debugImage, runtime, descriptor, identifier, underlyingSequence);
    }

    /**
     * @see TypedValueSource#getTypedValue
     */
    public TypedValue getTypedValue () throws TLException
    {
        
        // The atomizer is created lazily on the first typed-value request and then reused.
        if(null == m_atomizer)
            m_atomizer = new Atomizer ();

        return m_atomizer.atomize(this);        
    }

    
    /* 
     * @see CacheSequence#storeAll
     */
    public void storeAll(OutputSequence outputSequence, int flags) throws TLException
    {
        // Nothing is stored until this sequence has an entry and has advanced past position 0.
        if (null != m_currentEntry && 0 < m_position)
            m_currentEntry.storeAll (m_identifier, m_position, m_queryRuntime, outputSequence, flags);
    }

    /**
     * This method is called when this sequence is finally closed.
     */
    public void end ()
    {
    	// The finally block ensures super.end still runs if releasing the atomizer throws.
    	try{
	    	if(null != m_atomizer)
	    		m_atomizer.release ();
    	}finally{
    		super.end();
    	}
    }
}
