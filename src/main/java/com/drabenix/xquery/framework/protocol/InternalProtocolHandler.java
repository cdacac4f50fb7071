package com.drabenix.xquery.framework.protocol;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.NullWriteable;

import java.util.Iterator;

/**
 * Serves the "internal" scheme: the function registry documents for reading, and a writeable that
 * discards output for writing.
 */
public class InternalProtocolHandler extends ProtocolHandler {

    /** The function registry that provides the function documents. */
    private final FunctionRegistry m_functionRegistry;

    /**
     * Constructor.
     * 
     * @param functionRegistry
     *            The function registry.
     */
    public InternalProtocolHandler(FunctionRegistry functionRegistry) {
        m_functionRegistry = functionRegistry;
    } // <init>(FunctionRegistry)

    // protocol management

    /**
     * Returns iterator of supported protocols by this manager.
     * 
     * @return iterator of supported protocols by this manager.
     */
    @Override
    public final Iterator<String> getProtocols() {
        // A new iterator on each call, since init() drains the one it receives.
        return new ArrayIterator(new String[] { "internal" });
    } // getProtocols():Iterator

    // methods //

    /**
     * Returns a queriable view of the function registry for the function
     * URIs; any other URI is passed to the base implementation, which
     * reports a resolution failure.
     *
     * @param queryRuntime The {@link QueryRuntime} of this query
     *                     that holds information that can be utilized
     *                     by handler implementations during resolution.
     * @param uri          The system id mapping to resolve.
     *
     * @return A document resolved for the <code>uri</code> argument.
     *
     * @throws TLException If the URI cannot be resolved.
     */
    @Override
    public Queriable getQueriable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
        // Only these two URIs are served, and their comparison is exact; any other internal URI
        // falls through to the base failure.
        if (uri.equals(FunctionRegistry.FUNCTIONS_URI)) {
            return m_functionRegistry.getFunctionQueriable();
        }
        if (uri.equals(FunctionRegistry.JAVA_FUNCTIONS_URI)) {
            return m_functionRegistry.getJavaOnlyFunctionQueriable();
        }
        // The base implementation always throws a resolution failure, so unknown internal URIs are
        // reported as errors, not as null.
        return super.getQueriable(queryRuntime, uri);
    } // getQueriable(QueryRuntime,CharArrayReference):Queriable

    @Override
    public Writeable getWriteable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
        if (uri.equals("internal://null")) {
            return NullWriteable.getInstance();
        }
        return super.getWriteable(queryRuntime, uri);
    } // getWriteable(QueryRuntime,CharArrayReference):Writeable

} // class InternalProtocolHandler
