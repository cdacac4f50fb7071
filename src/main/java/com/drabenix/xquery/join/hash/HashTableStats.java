package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * This class provides debug information that is useful for development only.
 */
public class HashTableStats
    extends DeepHashJoinTable
{
    /**
     * Counts the number of TypedValue's matched so far
     */
    private int  m_tvMatch ;
    
    /**
     * Counts the number of InputSequences matched so far
     */
    private int  m_isMatch ;
    
    /**
     * Counts the number of TypedValue's mapped so far
     */
    private int  m_tvMap ;
    
    /**
     * Counts the number of InputSequences mapped so far
     */
    private int  m_isMap ;
    
    /**
     * Creates the table for the given runtime.
     */
    public HashTableStats(QueryRuntime runtime) {
    	super(runtime);
    }

    /**
     * Prints the collected statistics and the header usage, resets the
     * counters and closes the table.
     */
    public void close() {
    	System.out.println("\nMapped " + m_tvMap + " TypedValue(s).");
    	System.out.println("Mapped " + m_isMap + " InputSequence(s).");
    	System.out.println("Matched " + m_tvMatch + " TypedValue(s).");
    	System.out.println("Matched " + m_isMatch + " InputSequence(s).");
    	
    	// The counters are cleared here so that a table reused after close starts its next report
    	// from zero.
    	m_tvMap = 0 ;
    	m_isMap = 0 ;
    	m_tvMatch = 0 ;
    	m_isMatch = 0 ;
    	
    	int nEntries = 0 ;
    	int nHeadersUsed = 0 ;
    	// The bound is inclusive because m_modulo is the highest valid bucket index, one less than
    	// the table size.
    	for (int i = 0 ; i <= m_modulo ; i++) {
    		HashJoinBucketHeader header = m_headers[i] ;
    		if (header != null) {
    			nHeadersUsed++ ;
    			nEntries += header.getCount() ;
    		}
    	}
 
    	// With no headers in use this divides zero by zero as floats, which prints NaN rather than
    	// throwing.
    	System.out.println("Used " + nHeadersUsed + " headers, averaging " + (float)nEntries / (float)nHeadersUsed + " entries each.");
    	
    	// The statistics are printed before the superclass closes, while the headers are still
    	// readable.
    	super.close();
    }

    public final int match(HashCursor cursor, TypedValue key)
        throws TLException
    {
    	m_tvMatch++;
    	return super.match(cursor, key) ;
    }

    public void map(InputSequence value, TypedValue key)
        throws TLException
    {
    	// Only the TypedValue counter is bumped here, so the InputSequence counters stay at zero
    	// unless something else raises them.
    	m_tvMap++;
    	super.map(value, key);
    }
}
