/*
 * Declares the contract for a compiled query statement: it is prepared and executed against a
 * QueryContext, writes results to an OutputSequence, and reports its identity, text, metadata and
 * execution count.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.optimizer.OptimizationRecord;

/**
 * Represents a compiled query.
 */
public interface XQueryStatement extends XQueryArtifact
{
    /**
     * Processing phases numbered 0 to 6 in pipeline order, from lexing to dynamic analysis.
     */
    public static final int LEXXING                 = 0;
    public static final int PARSING                 = 1;
    public static final int STATIC_ANALYSIS         = 2;
    public static final int PLAN_GENERATION         = 3;
    public static final int OPTIMIZATION            = 4;
    public static final int CODE_GENERATION         = 5;
    public static final int DYNAMIC_ANALYSIS        = 6;
    /**
     * Each mask is a distinct single bit, so they can be combined, for example 0x04 | 0x08 = 0x0C,
     * and passed as _1_0_Masks.
     */
    public static final long XQUERY_1_0_NOV2005_MASK = 0x04;
    public static final long XQUERY_1_0_JAN2007_MASK = 0x08;
    
    /**
    * @return a unique identifier for this statement
    */
    CharArrayReference getUniqueId();
    
    boolean prepare(QueryContext qContext) throws TLException;
    
    /**
     * Same as prepare(QueryContext) with a bit set of the masks above.
     */
    boolean prepare(QueryContext qContext, long _1_0_Masks) throws TLException;
    
    boolean execute(QueryContext qContext, OutputSequence output) 
        throws TLException;
    
    boolean execute(QueryContext qContext, OutputSequence output, long _1_0_Masks) 
        throws TLException;
    
    void close() throws TLException;
    
    boolean isPrepared();
    
    boolean isClosed();
    
    int getExecutionCount();
    
    CharArrayReference getStatement();
    
    XQueryMetaData getMetaData();
    
    void setExecutionLevel(int level);
    
    int getExecutionLevel();
    
    void overrideOptimizationRecord(OptimizationRecord or);
}
