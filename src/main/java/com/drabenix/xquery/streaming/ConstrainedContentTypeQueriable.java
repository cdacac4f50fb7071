/*
 * Wraps a Queriable so that document and collection loads go through with their load options
 * narrowed to one fixed content type.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A view of an existing <code>Queriable</code> object which restricts 
 * document content types to a given value.
 */
public class ConstrainedContentTypeQueriable extends DelegatingQueriable
{
    public ConstrainedContentTypeQueriable(Queriable delegate, CharArrayReference contentType)
    {
        super(delegate);
        // Stores the result of copy(true) rather than the caller's reference; a null content type
        // fails here with a NullPointerException.
        this.m_contentType = contentType.copy(true);
    }

    @Override
    public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) 
        throws TLException
    {
        // The caller's options are replaced by options.forContentType, so any content type they
        // named is overridden by the fixed one.
        return super.loadCollection(runtime, options.forContentType(m_contentType));
    }
    
    @Override
    public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) 
        throws TLException
    {
        return super.loadDocument(runtime, options.forContentType(m_contentType));
    }

    private CharArrayReference m_contentType;
}
