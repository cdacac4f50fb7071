/*
 * Registers the cifs scheme with the query framework through a single shared handler. URLs are
 * parsed by CIFSURIFactory with no fileset network info. A parse failure is reported as a
 * malformed-URI error that carries the reference text. Every queriable and stream descriptor
 * returned here is backed by a new CIFSDescriptor, built from the reference or from the URL's
 * string form.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;
import java.util.Iterator;

public class CIFSProtocolHandler extends ProtocolHandler
{

	/**
	 * The constructor is private, so INSTANCE is the only handler; callers reach it through
	 * getInstance.
	 */
	private CIFSProtocolHandler()
	{
	}
	
	@Override
	public final Iterator<String> getProtocols()
	{
		return new ArrayIterator<String>( new String[] {"cifs"} );
	}
	
	@Override
	public URL getURL( final QueryRuntime runtime, final CharArrayReference reference )
		throws TLException
	{
		try
		{
			return CIFSURIFactory.parse( reference, runtime, null );
		}
		catch( final MalformedURLException msue )
		{
			throw QueryIOException.malformedUri( msue, reference.toString() );
		}
	}
	
	@Override
	public Queriable getQueriable( final QueryRuntime runtime, final CharArrayReference reference )
		throws TLException
	{
		return new StreamingQueriable( runtime, new CIFSDescriptor( reference, runtime ) );
	}

	@Override
	public StreamDescriptor getStreamDescriptor( final QueryRuntime runtime, final CharArrayReference reference )
		throws TLException
	{
		return new CIFSDescriptor( reference, runtime );
	}

	@Override
	public StreamDescriptor getStreamDescriptor( final QueryRuntime runtime, final URL url )
		throws TLException
	{
		// The check runs only when assertions are enabled. Either way, the URL is turned back into
		// a string before the descriptor is built.
		assert( url instanceof CIFSURI );
		return new CIFSDescriptor( url.asString(), runtime );
	}
	
	private static final CIFSProtocolHandler	INSTANCE	= new CIFSProtocolHandler();

	public static CIFSProtocolHandler getInstance()
	{
		return INSTANCE;
	}
}
