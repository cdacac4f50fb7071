/*
 * Supplies a concrete, directly constructible QueryContext with empty defaults: no base URI,
 * bindings, streams, implicit context, execution stack, module imports or external functions. The
 * only state is an option map, created on the first setOption call, read by getOption and emptied
 * by clearOptions. Logging calls report success for every level except fatal.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is an abstract implementation of QueryContext.
 * 
 */
public class AbstractQueryContext implements QueryContext
{
    /**
     * Stays null until setOption is first called, so a context that never sets options allocates
     * no map.
     */
    private Map<QName,CharArrayReference> m_options;
    
    
    /**
     * Creates an abstract query context.
     */
    public AbstractQueryContext()
    {
    }
    
    
    /**
     * @see com.drabenix.xquery.QueryContext#getBaseURI()
     */
    public CharArrayReference getBaseURI() throws TLException
    {
        return null;
    }

    
    /**
     * @see com.drabenix.xquery.QueryContext#log(int,String)
     */
	public boolean log( int level, String message )
	{
		// Level 1 is fatal.
		return level != 1;
	}
	
	
	/**
     * @see com.drabenix.xquery.QueryContext#log(int,CharArrayReference)
     */
	public boolean log( int level, CharArrayReference message )
	{
		// Same rule as the String overload: only level 1 returns false.
		return level != 1;
	}


	/**
     * @see com.drabenix.xquery.QueryContext#log(int,TLMessageEnabled)
     */
	public boolean log( int level, TLMessageEnabled message )
	{
		return level != 1;
	}
	

	/**
     * @see com.drabenix.xquery.QueryContext#getBindings()
     */
	public Iterator<ExternalVariable> getBindings()
	{
	    // Returns the shared NullIterator instance rather than null, so there are no bindings to
	    // apply.
	    return NullIterator.getInstance();
	}
	
	
	/**
     * @see com.drabenix.xquery.QueryContext#getStream(int)
     */
	public InputSource getStream( int index ) throws IOException
	{
		// Every index fails, matching the zero from getStreamCount, so no index is valid.
		throw new IOException( "No stream at " + index );
	}
    

	/**
     * @see com.drabenix.xquery.QueryContext#getStreamCount()
     */
	public int getStreamCount() throws IOException
	{
		return 0;
	}


	/**
     * @see com.drabenix.xquery.QueryContext#getImplicitContext(QueryRuntime)
     */
	public Queriable getImplicitContext( QueryRuntime runtime )
	{
		return null;
	}


	/**
     * @see com.drabenix.xquery.QueryContext#getOption(QName)
     */
	public CharArrayReference getOption( QName name )
	{
	    // Returns null both when no option was ever set and when this name is absent; a name set
	    // to a null value also reads as null.
	    return m_options==null? null : m_options.get( name );
	}

	
	/**
     * @see com.drabenix.xquery.QueryContext#setOption(QName,CharArrayReference)
     */
	public void setOption( QName name, CharArrayReference value )
	{
	    if( m_options==null )
	        m_options = new HashMap<QName,CharArrayReference>();
	    // Setting the same QName again replaces the earlier value.
	    m_options.put( name, value );
	}

	
	/**
     * @see com.drabenix.xquery.QueryContext#getExecutionStack()
     */
	public ExecutionStack getExecutionStack()
	{
	    return null;
	}


    /**
     * @see com.drabenix.xquery.QueryContext#getImplicitModuleImports()
     */
    public Iterator<XQueryModule> getImplicitModuleImports()
    {
        return NullIterator.getInstance();
    }


    /**
     * @see com.drabenix.xquery.QueryContext#getExternalFunction(QName)
     */
	public FunctionDescriptor getExternalFunction( QName qname )
	{
		return null; 
	}
	
	
	public Object getExternalObject( String name ) throws TLException
	{
		return null;
	}


	/**
	 * This method clears any options set via setOption.
	 */
	public final void clearOptions()
	{
	    // Empties the map but keeps it allocated; the null check covers a context whose options
	    // were never set.
	    if( this.m_options != null )
	        m_options.clear();
	}
}
