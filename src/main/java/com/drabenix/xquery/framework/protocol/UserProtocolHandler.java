package com.drabenix.xquery.framework.protocol;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.UserStreamDescriptor;

import java.util.Iterator;

/**
 * Handles the "user" scheme for any data stream provider supported on the XQuery processor.
 */
public class UserProtocolHandler extends ProtocolHandler
{

    //
    // Static variables
    //

    /** The user protocol handler is a singleton. */
    private static final UserProtocolHandler INSTANCE = new UserProtocolHandler();

    //
    // Constructors
    //

    /**
     * Prevent instantiation.
     */
    private UserProtocolHandler()
    {
    } // <init>()

    //
    // ProtocolHandler methods
    //

    //-- inherit doc --//
    public final Iterator<String> getProtocols()
    {
        // Handles only the lower-case "user" scheme; a new iterator is made for each call.
        return new ArrayIterator(new String[] { "user" });
    } // getProtocols():Iterator

    /**
     * Every user URI is wrapped as a streaming document; no resolution failure is raised here, so
     * errors come from the descriptor.
     */
    @Override
    public Queriable getQueriable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException
    {
        // A new descriptor is built for each call, so each query reads its own stream.
        return new StreamingQueriable(queryRuntime, new UserStreamDescriptor(queryRuntime, uri));
    }

    //-- inherit doc --//
    public StreamDescriptor getStreamDescriptor(QueryRuntime queryRuntime, CharArrayReference uri)
        throws TLException
    {
        // The same descriptor type as getQueriable() uses, so both access paths agree.
        return new UserStreamDescriptor(queryRuntime, uri);
    } // getStreamDescriptor(QueryRuntime,CharArrayReference):StreamDescriptor

    /**
     * The only instance; the constructor is private.
     */
    static public UserProtocolHandler getInstance()
    {
        return INSTANCE;
    }

} // class UserProtocolHandler
