package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public interface OutputSequenceProvider
{
    /**
     * Return a bool value indicating whether
     * <code>provide</code> will contain all of the results in one call.
     * @return bool.
     */
    public boolean isAggregated();
    
    /**
     * Advances to the next result. Returns false when there are no more.
     */
    public boolean next(QueryRuntime runtime) throws TLException;
    
    public void provide(
        QueryRuntime queryRuntime,
        OutputSequence outputSequence) throws TLException;
    
    /**
     * URI of the document currently being provided.
     */
    public CharArrayReference getDocumentURI() throws TLException;
    
    /**
     * Frees the resources held by the provider.
     */
    public void release()
    throws TLException;
}
