/*
 * Provides the one handler for the http and https schemes. getQueriable() and
 * getStreamDescriptor() both build a new URLDescriptor for the reference on each call;
 * getQueriable() also wraps it in a StreamingQueriable bound to the runtime.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.Protocol;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.URLDescriptor;

import java.util.Iterator;

/**
 * Singleton handler for the "http" and "https" schemes: documents are read through a
 * {@link URLDescriptor}.
 */
public class HTTPProtocolHandler extends ProtocolHandler
{

	/**
	 * Private, so getInstance() hands out the only object.
	 */
	private HTTPProtocolHandler()
	{
	}

	@Override
	public final Iterator<String> getProtocols()
	{
		// A new array and iterator are made on each call, so one caller's use of them does not
		// affect what later calls return.
		return new ArrayIterator<String>( new String[] { Protocol.HTTP_PROTOCOL, Protocol.HTTPS_PROTOCOL } );
	}

	@Override
	public Queriable getQueriable( final QueryRuntime runtime, final CharArrayReference reference )
		throws TLException
	{
		return new StreamingQueriable( runtime, new URLDescriptor( reference ) );
	}

	@Override
	public StreamDescriptor getStreamDescriptor( final QueryRuntime runtime, final CharArrayReference reference )
		throws TLException
	{
		// The runtime is not used here.
		return new URLDescriptor( reference );
	}

	private static final HTTPProtocolHandler	INSTANCE	= new HTTPProtocolHandler();

	public static HTTPProtocolHandler getInstance()
	{
		return INSTANCE;
	}
}
