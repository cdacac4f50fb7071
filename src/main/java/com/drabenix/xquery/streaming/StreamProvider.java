package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.RawOutputSequence;

/**
 * StreamProvider functions as an OutputSequenceFactory& Iterator. Raw control mimics the standard NodesStoreFactory
 * protocol:
 * <pre>
 * StreamProvider p = (StreamProvider) relation.newNodesFactory(q, true);
 * while (p.next(q))
 * {
 * OutputSequence o = new OutputSequence(...);
 * p.provide(q, o, config);
 * }
 * if (p.isDirect())
 * p.route((RawOutputSequence) out);
 * q.release(p);
 * p = null;
 * </pre>
 */
public interface StreamProvider extends OutputSequenceProvider, PropertyAccessor
{
    /**
     * When true, route may pass the raw stream straight to output without parsing.
     */
    boolean isDirect();

    void route(RawOutputSequence out) throws TLException;

    void applyFilter(StreamFilter useFilter);

    /**
     * config adds properties on top of the provider's own; call only after next returned true.
     */
    void provide(QueryRuntime q, OutputSequence out, PropertyAccessor config) throws TLException;
}
