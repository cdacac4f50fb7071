package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * This class is an abstract superclass of QueryRuntime.  Its methods all
 * return default values.  Messages logged at the fatal (1) or error (2)
 * levels are thrown; all other levels are ignored.
 *
 */
public abstract class AbstractQueryRuntime implements QueryRuntime
{
	private Queriable m_virtual;
    private BufferAllocator m_bufferAllocator;


    /**
     * Creates an abstract query runtime.
     */
    public AbstractQueryRuntime()
    {
    }
    
    
	/**
     * @see com.drabenix.xquery.QueryRuntime#addMessage(int,TLMessageEnabled)
     */
	public boolean addMessage( int level, TLMessageEnabled message )
	{
	    // Returns false for fatal (1) and error (2), meaning processing should stop; every other
	    // level lets it continue.
	    return level != 2 && level != 1;
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getCurrentDate(XSDate)
	 */
	public XSDate getCurrentDate( XSDate output )
	{
        // Each call reads the current clock, so repeated calls within one query may return
        // different values.
        output.attach( Calendar.getInstance() );
	    return output;
	}

	
	/**
	 * @see com.drabenix.xquery.QueryRuntime#getCurrentTime(XSTime)
	 */
	public XSTime getCurrentTime( XSTime output )
	{
        output.attach( Calendar.getInstance() );
		return output;
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getCurrentDateTime(XSDateTime)
	 */
	public XSDateTime getCurrentDateTime( XSDateTime output )
	{
        output.attach( Calendar.getInstance() );
		return output;
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getCurrentTimezone(XSDayTimeDuration)
	 */
	public XSDayTimeDuration getCurrentTimezone( XSDayTimeDuration output )
	{
		TimeZone timezone = TimeZone.getDefault();
		// getOffset already includes any daylight saving offset in effect.
		output.attachLong( timezone.getOffset( System.currentTimeMillis() )/1000 );
		return output;
	}
	
	
	/**
	 * Resolve a prefix in scope at this point in the query.  The default
	 * implementation looks the prefix up in getPrefixMapping().
	 * 
	 * @param prefix The prefix to resolve.
	 * @return The namespace URI.
	 */
	public CharArrayReference resolve( CharArrayReference prefix ) throws TLException
	{
		// getPrefixMapping() is supplied by the subclass; an unmapped prefix gives whatever that
		// map returns for a missing key.
		return getPrefixMapping().get( prefix );
	}


	/**
	 * Get the number of significant digits for double and float
	 * conversion operations.  The default implementation gets
	 * this value from the significant-digits option, defaulting to 10.
	 * 
	 * @return The number of significant digits to output.
	 */
	public int getSignificantDigits() throws TLException
	{
		// The value comes from the significant-digits option if it is set; otherwise the default
		// is 10.
		return XQueryOptions.getIntOption( this, XQueryOptions.SIGNIFICANT_DIGITS, 10 );
	}


	/**
	 * @see QueryRuntime#getBufferAllocator()
	 */
	public BufferAllocator getBufferAllocator()
	{
		// Created lazily once per runtime and reused afterwards.
		if( m_bufferAllocator == null )
			m_bufferAllocator = new DefaultBufferAllocator();
		return m_bufferAllocator;
	}


	/**
     * @see com.drabenix.xquery.QueryRuntime#getOption(QName)
     */
	public CharArrayReference getOption( QName name )
	{
		return null;
	}


	//=============================================================================================
	// Delegate I/O methods to the InputUtility
	//=============================================================================================


	/**
     * @see com.drabenix.xquery.QueryRuntime#read(CharArrayReference,OutputSequence)
     */
    public void read( CharArrayReference uri, OutputSequence destination ) throws IOException, TLException 
    {
		InputUtility.read( this, uri, destination );
	}


	/**
     * @see com.drabenix.xquery.QueryRuntime#read(CharArrayReference,Iterator,OutputSequence)
     */
    public void read( CharArrayReference uri, Iterator<CharArrayReference> steps, OutputSequence destination) throws IOException, TLException 
    {
		InputUtility.read( this, uri, steps, destination );
	}


	/**
     * @see com.drabenix.xquery.QueryRuntime#read(CharArrayReference)
     */
    public InputStream read( CharArrayReference uri ) throws IOException, TLException 
    {
		return InputUtility.read( this, uri );
	} 


	/**
     * @see com.drabenix.xquery.QueryRuntime#read(CharArrayReference,Iterator)
     */
    public InputStream read( CharArrayReference uri, Iterator<CharArrayReference> steps) throws IOException, TLException 
    {
		return InputUtility.read( this, uri, steps );
	}


	/**
     * @see com.drabenix.xquery.QueryRuntime#getXQueryVersion()
     */
    public XQueryVersion getXQueryVersion() 
    {
		return XQueryVersion.DEFAULT;
	}


	/**
     * @see com.drabenix.xquery.QueryRuntime#log(int,TLMessageEnabled)
     */
    public void log( int type, TLMessageEnabled message ) throws TLException
    {
        // Only fatal (1) and error (2) messages are thrown.
        if( type == 1 || type == 2 )
            throw (TLException) message.getTLException();
    }

    
    /**
     * @see com.drabenix.xquery.QueryRuntime#getBaseURI()
     */
    public CharArrayReference getBaseURI() throws TLException
    {
    	return null;
    }


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getUserStreamCount()
	 */
	public int getUserStreamCount() throws TLException
	{
		return 0;
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getUserStream(int)
	 */
	public InputStream getUserStream( int index ) throws IOException
	{
		throw new IOException( "No stream at " + index );
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getInScopeSchemas()
	 */
	public ValidationDocument getInScopeSchemas()
	{
		return BasicTypes.getInstance();
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getQueriable(CharArrayReference)
	 */
	public Queriable getQueriable( CharArrayReference uri ) throws TLException
	{
		throw QueryIOException.uriNotLoaded( new IOException(), uri.toString() );
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getWriteable(CharArrayReference)
	 */
	public Writeable getWriteable( CharArrayReference uri ) throws TLException
	{
		throw QueryIOException.uriNotLoaded( new IOException(), uri.toString() );
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#trace(CharArrayReference)
	 */
	public void trace( CharArrayReference name ) throws TLException
	{
		// No op
	}


	/**
	 * @see com.drabenix.xquery.QueryRuntime#getParserFactory(CharArrayReference)
	 */
	public ParserFactory getParserFactory( CharArrayReference uri )
	{
	    return null;
	}  

	
	/** 
	 * @see QueryRuntime#fatal(TLException)
	 */
	public void fatal( TLException exception ) throws TLException
	{
	    // The level codes are powers of two: 1 fatal, 2 error, 4 warning, 8 info, 16 debug.
	    log( 1, exception );
	}

	
	/** 
	 * @see QueryRuntime#error(TLException)
	 */
	public void error( TLException exception ) throws TLException
	{
	    log( 2, exception );
	}


	/** 
	 * @see QueryRuntime#warning(TLException)
	 */
	public void warning( TLException exception ) throws TLException
	{
	    log( 4, exception );
	}


	/** 
	 * @see QueryRuntime#info(TLException)
	 */
	public void info( TLException exception ) throws TLException
	{
	    log( 8, exception );
	}


	/** 
	 * @see QueryRuntime#debug(TLException)
	 */
	public void debug( TLException exception ) throws TLException
	{
	    log( 16, exception );
	}


	public Log getSystemLog()
	{
		return NullLog.getInstance();
	}


	public Queriable getVirtualQueriable()
	{
		if( m_virtual == null )
		{
			// Created lazily and then shared for the life of this runtime.
			m_virtual = new GenericQueriable( CharArrayReference.NULL_REFERENCE );
		}
		return m_virtual;
	}
	

	public XQueryArtifact getCaller()
	{
		return null;
	}
	

	public ExecutionStack getExecutionStack()
	{
		return null;
	}
	
	
	public Object getExternalObject( String name ) throws TLException
	{
		return null;
	}
}
