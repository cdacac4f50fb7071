/*
 * Abstract query runtime that holds the query environment, query context, execution context and
 * name table, and answers most calls by delegating to one of them. Subclasses must set
 * m_queryEnvironment first, then call establish, which caches the other three contexts and the
 * caller from that environment; most methods here read those fields. Every report method passes a
 * severity to addMessage and throws the exception itself when addMessage returns false. URIs
 * without a scheme are resolved against the base URI before a queriable is fetched and registered.
 * Options arrive either as a parsed name and value or as a single "name=value" literal with a
 * Clark-form name.
 */
package com.drabenix.xquery.internal;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryEnvironmentExtensionInstance;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.shared.IndexRegistry;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.language.LanguageException;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.options.OptionManager;
import com.drabenix.xquery.streaming.ParserFactory;

import java.util.Iterator;

public abstract class BaseContext extends AbstractQueryRuntime implements TypeContext
{
	/**
	 * Read once when the class loads; null when the system property is not set.
	 */
	public static final String TRACE = System.getProperty( "xquery.static.trace" );

	/**
	 * Must be set by a subclass before establish is called, since establish asserts it is non-null
	 * and reads the other contexts from it.
	 */
	protected QueryEnvironment   m_queryEnvironment;
	/**
	 * This and the next two fields are null until establish runs.
	 */
	protected QueryContext  m_queryContext;
	protected ExecutionContext   m_executionContext;
	protected QNameTable         m_qNameTable;
	
	/**
	 * Null until setOptimizationRecord is called.
	 */
	private OptimizationRecord m_optimizationRecord;

	protected XQueryArtifact m_caller;

	/**
	 * Each descriptor below names a method of this class. The last class given is its return type
	 * and any before it are parameter types, so a renamed method or changed signature must be
	 * mirrored here, e.g. fetchModule(String) returning XQueryModule.
	 */
	public static final ClassInfo CLASS = new ClassInfo( BaseContext.class );
	
	public static final MethodInfo GET_SIGNIFICANT_DIGITS = new MethodInfo( CLASS, "getSignificantDigits", int.class );
	public static final MethodInfo GET_WRITEABLE          = new MethodInfo( CLASS, "getWriteable"  , CharArrayReference.class, Writeable.class );
	public static final MethodInfo GET_QUERIABLE          = new MethodInfo( CLASS, "getQueriable"  , int.class, Queriable.class );
	public static final MethodInfo RETRIEVE               = new MethodInfo( CLASS, "retrieve"      , int.class, RegularExpression.class );
	public static final MethodInfo FETCH_MODULE           = new MethodInfo( CLASS, "fetchModule"   , String.class, XQueryModule.class );

	/**
	* <p>Queries for the current runtime context: the dynamic context if initialized, else the
	* static context if initialized, else the default system context.</p>
	*/
	
	public static QueryRuntime getContext()
	{
		// Starts at the system default and is replaced in turn, so the dynamic context wins
		// whenever it is initialized, even if the static one is too.
		AbstractQueryRuntime queryRuntime = DefaultSystemContext.getInstance();
		
		if ( DynamicContext.isInitialized() )
		{
			queryRuntime = DynamicContext.getInstance();
		}
		else if ( StaticContext.isInitialized() )
		{
			queryRuntime = StaticContext.getInstance();
		}
		
		return( queryRuntime );
	}
	
	public final QNameTable getNameTable()
	{
		return( m_qNameTable );
	}

	public PrefixMapping getPrefixMapping()
	{
		return( m_queryEnvironment.getInScopeNamespaces() );
	}

	public BufferAllocator getBufferAllocator()
	{
		return(m_queryEnvironment.getBufferAllocator());
	}
	
	public final XQueryEngine getXQueryEngine()
	{
		return( m_queryEnvironment.getXQueryEngine() );
	}
	
	public final void trace( CharArrayReference message )
	{
		// Uses severity 16, the same one debug passes to addMessage.
		m_queryContext.log( 16 , message );
	}

	public void log( int level, TLMessageEnabled message ) throws TLException
	{
		// Throws only when addMessage rejects the message and the message reports itself
		// throwable; the cast requires such messages to be TLException instances.
		if ( !addMessage( level, message ) && message.isThrowable() )
		{
			throw( (TLException)message );
		}
	}

	public final XQueryVersion getXQueryVersion()
	{
		assert m_queryEnvironment != null : "BaseContext::getXQueryVersion() : m_queryEnvironment is null.";
	    return( m_queryEnvironment.getXQueryVersion() );
	}
	
	/**
	 * Gets the in-scope base URI.
	 *
	 * @return The in-scope base URI.
	 */
	public final CharArrayReference getBaseURI() throws TLException
	{
		assert m_queryEnvironment != null : "BaseContext::getBaseURI(): m_queryEnvironment is null.";
		CharArrayReference baseURI = m_queryEnvironment.getBaseURI();
		if ( baseURI == null )
		{
			baseURI = m_queryContext.getBaseURI();
		}
		// The environment's base URI takes precedence over the query context's; either is wrapped
		// in a new XSString, and null is returned when neither has one.
		return baseURI != null ? new XSString( baseURI ) : null;
	}

	public final ValidationDocument getInScopeSchemas()
	{
		assert m_queryEnvironment != null : "BaseContext::getInScopeSchemas(): m_queryEnvironment is null.";
		return m_queryEnvironment.getInScopeSchemas();
	}
	
	public Queriable getVirtualQueriable()
	{
		// Slot 0 of the environment's queriables holds the virtual queriable.
		return( m_queryEnvironment.getQueriable( 0 ).getQueriable() );
	}

	public Queriable getQueriable( CharArrayReference uri ) throws TLException
	{
		// Goes through getQueriableReference, so relative URIs are resolved and the result is
		// registered with the environment.
		return getQueriableReference( uri ).getQueriable();
	}

	public Writeable getWriteable( CharArrayReference uri ) throws TLException
	{
		assert uri != null : "BaseContext::getWriteable(): uri is null.";
		return( m_queryEnvironment.getExecutionContext().getWriteable( this, uri ) );
	}
	
	public final ParserFactory getParserFactory( CharArrayReference contentType )
	{
		assert contentType != null : "BaseContext::getParserFactory(): contentType is null.";
		return( m_queryEnvironment.getParserFactory( contentType ) );
	}

	/**
	 * Reports a fatal error.  Uses a delegation model for error handling.
	 *
	 * @param message The error message.
	 */
	public final void fatal( TLException message ) throws TLException
	{
		// If addMessage does not take the message, the exception is thrown here, so callers must
		// expect this to either return or throw. The other report methods below follow the same
		// rule with severities 2, 4, 8 and 16.
		if ( !addMessage( 1, message ) )
		{
			throw( message );
		}
	}

	/**
	 * Reports an error.  Uses a delegation model for error handling.
	 *
	 * @param message The error message.
	 */
	public final void error( TLException message ) throws TLException
	{
		if ( !addMessage( 2, message ) )
		{
			throw( message );
		}
	}

	/**
	 * Reports a warning.  Uses a delegation model for error handling.
	 *
	 * @param message The warning message.
	 */
	public final void warning( TLException message ) throws TLException
	{
		if ( !addMessage( 4, message ) )
		{
			throw( message );
		}
	}

	/**
	 * Reports an informational message.  Uses a delegation model for error handling.
	 *
	 * @param message The information message.
	 */
	public final void info( TLException message ) throws TLException
	{
		if ( !addMessage( 8, message ) )
		{
			throw( message );
		}
	}

	/**
	 * Reports a debugging message.  Uses a delegation model for error handling.
	 *
	 * @param message The debugging message.
	 */
	public final void debug( TLException message ) throws TLException
	{
		if ( !addMessage( 16, message ) )
		{
			throw( message );
		}
	}

	public ExecutionStack getExecutionStack()
	{
		return( m_queryContext.getExecutionStack() );
	}

    public Object getExternalObject(String key) throws TLException
    {
    	// The query context is asked first; the execution context only when that yields null, and
    	// null comes back if neither has the key.
    	Object obj = m_queryContext.getExternalObject(key);

    	if (obj == null)
    		obj = m_executionContext.getExternalObject(key);
    	return obj;
    }

    public final int getSignificantDigits() throws TLException
	{
		// Default of 20 is kept when the option is absent. A value such as "12" gives 12, while
		// "-3" or "abc" raises a warning and falls back to 20; the warning itself may throw if
		// addMessage rejects it.
		int significantDigits = 20;
		CharArrayReference value = getOption( XQueryOptions.SIGNIFICANT_DIGITS );
		if ( value != null )
		{
			String stringValue = value.toString();
			try
			{
				significantDigits = Integer.parseInt( stringValue );
				if ( significantDigits < 0 )
				{
					throw( new NumberFormatException() );
				}
			}
			catch( NumberFormatException exception )
			{
				warning( LanguageException.decimalScaleInvalid( stringValue ) );
				significantDigits = 20;
			}
		}
		return significantDigits;
	}

	public final QueriableReference getQueriableReference( CharArrayReference uri ) throws TLException
	{
		assert uri != null : "BaseContext::getQueriableReference(): uri is null.";
		// A URI with no colon, or one at index 0, is treated as relative.
		int p = uri.indexOf( ':' );
		CharArrayReference resolved = uri;
		CharArrayReference baseURI = getBaseURI();
		// A relative URI with a null or empty base URI is reported as an error; if error returns
		// instead of throwing, the unresolved URI is still looked up below.
		if ( p <= 0 )
		{
			if ( baseURI == null )
			{
				error( QueryException.relativeUriReference( resolved.toString() ) );
			}
			else if ( baseURI.length() == 0 )
			{
				error( QueryException.relativeUriReference( resolved.toString() ) );
			}
			else
			{
				UnsyncStringBuffer buffer = new UnsyncStringBuffer( uri.length() + baseURI.length() );
				buffer.append( baseURI );
				// A separator is added only when the base lacks a trailing slash: base "file:/x"
				// and "a.xml" give "file:/x/a.xml", while base "file:/x/" gives the same without
				// doubling the slash.
				if ( baseURI.charAt( baseURI.length() - 1 ) != '/' )
				{
					buffer.append( '/' );
				}
				buffer.append( uri );
				resolved = buffer;
			}
		}
		assert m_executionContext != null : "BaseContext::getQueriableReference(): m_executionContext is null.";
		// The fetched queriable is registered under the resolved URI, not the one passed in.
		return register( resolved, m_executionContext.getQueriable( this, resolved ) );
	}

	public QueriableReference register( CharArrayReference uri, Queriable queriable )
	{
		// Every registered reference has its version verified before it is returned.
		QueriableReference ref = m_queryEnvironment.addQueriable( uri, queriable, false );
		ref.verifyVersion();
		return ref;
	}

	public QueriableReference getVirtualQueriableReference()
	{
		return( m_queryEnvironment.getQueriable( 0 ) );
	}

	/**
	 * Sets the current XQuery version.
	 *
	 * @param version the new XQuery version.
	 */
	public final void setXQueryVersion( XQueryVersion version )
	{
		assert m_queryEnvironment != null : "BaseContext::setXQueryVersion() : m_queryEnvironment is null.";
		m_queryEnvironment.setXQueryVersion( version );
	}

	/**
	 * Fetches a query environment extension instance.
	 */
	public final QueryEnvironmentExtensionInstance getExtension( String namespace )
	{
		return( m_queryEnvironment.getExtension( this, namespace ) );
	}

	/**
	 * Fetches the specified module, from the in-scope modules or else from the engine.
	 *
	 * @param uri the module namespace.
	 * @return the resolved module.
	 */
	public final XQueryModule fetchModule( CharArrayReference uri )
	{
		XQueryModule module = m_queryEnvironment.getInScopeModules().getModule( uri );
		// In-scope modules of the environment take precedence; the engine's lookup is used only
		// when none matches.
		return( module != null ? module : XQueryEngine.lookupModule( uri ) );
	}
	
	/**
	 * Fetches the specified module, from the in-scope modules or else from the engine.
	 *
	 * @param uri the module namespace.
	 * @return the resolved module.
	 */
	public final XQueryModule fetchModule( String uri )
	{
		return fetchModule( new CharString( uri ) );
	}


	/**
	 * Sets an option (or annotation).  This varies from the normal setOption() member function
	 * because it looks for a '=' that separates the option name from its value.
	 *
	 * @param literal an etag option literal.
	 */

	public final void setOption( CharArrayReference literal ) throws TLException
	{
		assert literal != null : "BaseContext::setOption(): literal is null.";

		int length = literal.length();
		// The literal needs at least three characters and an '=' after position 0. "{ns}a=1" gives
		// name "{ns}a" and value "1"; "ab=" gives an empty value; "=1x" has '=' at position 0 and
		// is rejected.
		if ( length > 2 )
		{
			int p = literal.indexOf( '=' );
			if ( p > 0 )
			{
				CharArrayReference nameText = literal.getSubSequence( 0, p );
				CharArrayReference valueText = literal.getSubSequence( p + 1, length );
				setOption( resolveClarkForm( nameText ), valueText );
				return;
			}
		}

		// Unlike error(), this always throws, whatever addMessage would accept.
		throw( QueryException.userError( "Malformed general option " + literal ) );
	}

	/**
	 * Sets an option (or annotation).
	 *
	 * @param name an expanded option name.
	 * @param value the option value.
	 */

	public void setOption( QName name, CharArrayReference value ) throws TLException
	{
		// An option is accepted if its name has a namespace or its local name is a known
		// unprefixed option. It is stored only when OptionManager validates it; otherwise nothing
		// is set.
		if ( ( name.getNamespaceURI() != null ) || ( XQueryOptions.getOption( null, name.getLocalName() ) != null ) )
		{
			if ( OptionManager.validateOption( this, name, value ) )
			{
				m_queryContext.setOption( name, value );
			}
		}
		else
		{
			// Reported through error, so it throws only when addMessage does not take the message.
			error( StaticException.optionMissingPrefix( "declare option " + name + "'" + value + "';" ) );
		}
	}

	/**
	 * Gets the system log of the execution context.
	 *
	 * @return the system log.
	 */
	public final com.drabenix.util.log.Log getSystemLog()
	{
		return( m_queryEnvironment.getExecutionContext().getLog() );
	}

	public Queriable getQueriable(int id)
	{
		assert( m_queryEnvironment != null ) : "BaseContext::getQueriable(): m_queryEnvironment is null.";
		// The id is passed straight to the environment with no range check here.
		return( m_queryEnvironment.getQueriable( id ).getQueriable() );
	}

	public QueryEnvironment getQueryEnvironment()
	{
		return( m_queryEnvironment );
	}

	public final QName getName( int id )
	{
		return( m_queryEnvironment.getQNameTable().get( id ) );
	}

	public final JavaFunctionManager getJavaFunctionManager() throws TLException
	{
		return( m_executionContext.getJavaFunctionManager() );
	}

	public final Iterator<FunctionDescriptor> getRegisteredFunctions()
	{
		return( m_queryEnvironment.getRegisteredFunctions() );
	}

	public final OutputSequence getJavaDescriptorLoader(CharArrayReference descriptor)
	{
		return( m_queryEnvironment.getJavaDescriptorLoader( this, descriptor ) );
	}

	public final int register( RegularExpression regexp )
	{
		return( m_queryEnvironment.register( regexp ) );
	}

	public final RegularExpression retrieve( int index )
	{
		return( m_queryEnvironment.retrieve( index ) );
	}

	public final IndexRegistry getIndexRegistry()
	{
		// Unlike getXQueryEngine, this goes through getQueryEnvironment, so a subclass that
		// overrides it changes which environment is used.
		return( getQueryEnvironment().getXQueryEngine().getIndexRegistry() );
	}

	public final OptimizationRecord getOptimizationRecord()
	{
		return( m_optimizationRecord );
	}
	
	public XQueryArtifact getCaller()
	{
		return m_caller;
	}

	protected void setOptimizationRecord( OptimizationRecord optimizationRecord )
	{
		m_optimizationRecord = optimizationRecord;
	}

	/**
	 * Captures the execution context, name table and caller from the environment at this moment;
	 * if the environment later returns different objects, these fields keep the earlier ones until
	 * establish is called again.
	 */
	protected void establish( QueryContext queryContext )
	{
		assert m_queryEnvironment != null : "BaseContext::establish(): m_queryEnvironment is null.";
		assert queryContext != null : "BaseContext::establish(): queryContext is null.";
		m_queryContext       = queryContext;
		m_executionContext = m_queryEnvironment.getExecutionContext();
		m_qNameTable         = m_queryEnvironment.getQNameTable();
		m_caller             = m_queryEnvironment.getCaller();
	}

	protected QName resolveClarkForm( CharArrayReference name )
	{
		int p = name.indexOf( '}' );
		// "{ns}local" splits into namespace "ns" and local name "local"; a name that lacks a
		// leading brace or a closing brace after position 0 is looked up whole with no namespace.
		return( ( name.charAt(0) == '{' ) && ( p > 0 ) ?
			m_qNameTable.get( name.getSubSequence( 1, p ), name.getSubSequence( p + 1, name.length() ) ) :
			m_qNameTable.get( null, name ) );
	}

}
