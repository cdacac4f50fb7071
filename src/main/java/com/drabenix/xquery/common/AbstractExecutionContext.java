/*
 * Gives ExecutionContext a base where each method returns a neutral default. URIs, options,
 * managers and services come back as null, logging goes to the shared NullLog, and any request to
 * read or write a URI fails with a uriNotLoaded error. Subclasses override only what they support.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;

/**
 * This class is an abstract superclass of ExecutionContext.
 * Its methods all return default values.  Subclasses must over-ride
 * those methods that they wish to function.
 */
public abstract class AbstractExecutionContext implements ExecutionContext
{
	public CharArrayReference getBaseURI()
	{
		return null;
	}

	public Queriable getQueriable( QueryRuntime runtime, CharArrayReference uri ) throws TLException 
    {
		// Fails for every URI, with an UnsupportedOperationException as the cause; uri must be
		// non-null since its toString is called.
		throw QueryIOException.uriNotLoaded( new UnsupportedOperationException(), uri.toString() );
	}
	
	/**
	 * @see com.drabenix.xquery.ExecutionContext#getImplicitContext()
	 */
	public Queriable getImplicitContext()
	{
		return null;
	}

	public CharArrayReference getOption( QName name )
	{
		return null;
	}
	
	public Log getLog()
	{
		// Returns a log object rather than null because callers such as
		// AbstractBufferObjectPool.debug call methods on the result directly.
		return NullLog.getInstance();
	}

	public Writeable getWriteable( QueryRuntime runtime, CharArrayReference uri ) throws TLException 
    {
		throw QueryIOException.uriNotLoaded( new UnsupportedOperationException(), uri.toString() );
	}
	
	/**
	 * Returns null rather than throwing, even though the signature allows TLException.
	 */
	public JavaFunctionManager getJavaFunctionManager() throws TLException
	{
		return null;
	}
	
	public ProcedureManager getProcedureManager() throws TLException
	{
		return null;
	}

	
	/**
	 * @see com.drabenix.xquery.ExecutionContext#getPageService()
	 */
	public PageService getPageService()
	{
		return null;
	}

	
	/**
	 * @see ExecutionContext#newAccessControlContext(String[])
	 */
	public AccessControlContext newAccessControlContext( String[] permissions )
	{
		// Ignores the permissions array and creates no context.
		return null;
	}
	
	
	public Object getExternalObject( String name ) throws TLException
	{
		return null;
	}


	public Processor getEventProcessor()
	{
		return null;
	}
}
