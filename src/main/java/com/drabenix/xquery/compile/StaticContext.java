package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.xq.CyclicModuleImportException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.IntStack;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.ReverseNamespaceResolver;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.parser.MappedNamespace;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.Context;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.common.GlobalNamespace;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.FunctionDefinition.FDInstance;
import com.drabenix.xquery.compile.arithmetic.NativeArithmetic;
import com.drabenix.xquery.compile.prolog.PrologItem;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.compile.prolog.VariableDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.ExternalVariables;
import com.drabenix.xquery.framework.deployment.DeploymentListener;
import com.drabenix.xquery.framework.stored.GenericProcedureDescriptor;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.module.builtin.ModuleMgmtFunctions;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.optimizer.record.DefaultOptimizationRecord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The static context used while compiling a query.
 * <p>
 * Instances are kept on a per-thread stack; the stack is inheritable, so
 * child threads start with a copy of the parent's stack. Instances are only
 * created through the static factory methods.
 */
public final class StaticContext extends BaseContext
		implements
			ReverseNamespaceResolver,
			NamespaceResolver
{
	/**
	 * A constant used to set boundary whitespace handling such that
	 * boundary whitespace is stripped.
	 */
	public static final int STRIP = 0;
	/**
	 * A constant used to set boundary whitespace handling such that
	 * boundary whitespace is preserved.
	 */
	public static final int PRESERVE = 1;
	/**
	 * URI that indicates a particular URI is dynamic in nature.
	 */
	public static final CharArrayReference DYNAMIC_URI = CharArrayReference.NULL_REFERENCE;
	/**
	 * An InheritableThreadLocal of a StaticContextStack.
	 */
	private static InheritableThreadLocal<StaticContextStack> threadLocal = new InheritableThreadLocal<StaticContextStack>()
	{
		@Override
		protected synchronized StaticContextStack initialValue()
		{
			return new StaticContextStack();
		}

		@Override
		protected StaticContextStack childValue( StaticContextStack parent )
		{
			// A child thread gets its own stack built from the parent's, so pushes and pops in one
			// thread never touch the other's stack.
			return (parent == null) ? new StaticContextStack()
					: new StaticContextStack( parent );
		}
	};
	private static final Set<CharArrayReference> RESERVED_NAMESPACE_URIS;

	static
	{
		RESERVED_NAMESPACE_URIS = new HashSet<CharArrayReference>( 7 );
		// TODO Do we want to error on redeclaration of namespace uri for
		// these namespaces?... See others places setting prefix mappings
		// to avoid overwriting system preserved mappings.
		RESERVED_NAMESPACE_URIS.add( Namespaces.TIG_URI );
		RESERVED_NAMESPACE_URIS.add( Namespaces.XS_URI );
		RESERVED_NAMESPACE_URIS.add( Namespaces.FN_URI );
		RESERVED_NAMESPACE_URIS.add( Namespaces.XDT_URI );
		RESERVED_NAMESPACE_URIS.add( Namespaces.XML_URI );
		RESERVED_NAMESPACE_URIS.add( Namespaces.XSI_URI );
		RESERVED_NAMESPACE_URIS.add( Namespaces.TLSP_URI );
	}

	/**
	 * Construct a new instance. Private; instances are only created by
	 * the factory methods.
	 */
	private StaticContext()
	{
		super();
	}

	/**
	 * Check if the context is initialized.
	 *
	 * @return <code>true</code> if there is at least one
	 * StaticContext on the stack of the calling Thread,
	 * <code>false</code> otherwise.
	 */
	public static boolean isInitialized()
	{
		return threadLocal.get().getSize() != 0;
	}

	/**
	 * Create an instance which will have access to the specified static
	 * context.
	 *
	 * @param queryContext
	 *        the query context.
	 * @param queryEnvironment
	 *        the query environment.
	 */
	public static void create( QueryContext queryContext,
		QueryEnvironment queryEnvironment )
	{
		create( null, queryContext, queryEnvironment,
			DefaultOptimizationRecord.getInstance() );
	}

	/**
	 * Create an instance associated with an XQueryArtifact which will have
	 * access to the specified static context.
	 *
	 * @param artifact
	 *        the XQuery artifact.
	 * @param queryContext
	 *        the query context.
	 * @param queryEnvironment
	 *        the query environment.
	 */
	public static void create( XQueryArtifact artifact,
		QueryContext queryContext, QueryEnvironment queryEnvironment )
	{
		create( artifact, queryContext, queryEnvironment,
			DefaultOptimizationRecord.getInstance() );
	}

	/**
	 * Create an instance.
	 *
	 * @param artifact
	 *        an XQueryArtifact.
	 * @param queryContext
	 *        the query context.
	 * @param queryEnvironment
	 *        the query environment.
	 * @param record
	 *        the optimization record.
	 */
	public static void create( XQueryArtifact artifact,
		QueryContext queryContext, QueryEnvironment queryEnvironment,
		OptimizationRecord record )
	{
		StaticContextStack stack = threadLocal.get();
		StaticContext newInstance = new StaticContext();
		if( stack.isEmpty() == false )
		{
			// Nested contexts on one thread share the same import stack object, so a cyclic import
			// that runs through several nested compilations is still detected.
			newInstance.m_modulesBeingImported = stack.peek().m_modulesBeingImported;
		}
		// The new instance is pushed before it is set up, so getInstance() already returns it
		// while the implicit module imports below run.
		stack.push( newInstance );
		newInstance.m_queryEnvironment = queryEnvironment;
		newInstance.establish( queryContext );
		newInstance.m_xqueryArtifact = artifact;
		newInstance.m_prefixMap = queryEnvironment.getInScopeNamespaces();
		newInstance.m_declaredPrefixes = new HashMap<CharArrayReference, CharArrayReference>();
		newInstance.m_defaultElementNamespace = null;
		newInstance.m_hasDefaultElementNamespaceBeenSet = false;
		newInstance.m_defaultFunctionNamespace = Namespaces.FN_URI;
		newInstance.m_hasDefaultFunctionNamespaceBeenSet = false;
		newInstance.m_isDefaultCollationDeclared = false;
		loadDefaultMappings( newInstance.m_prefixMap );
		newInstance.m_scopedVariableMap = new ScopedVariableMap();
		newInstance.m_contextType = null;
		newInstance.m_functionDefinitions = new HashMap<QName, FunctionDefinition>();
		newInstance.m_variableDefinitions = new HashMap<QName, VariableDefinition>();
		newInstance.m_errorCount = 0;
		// Registers this instance as the current Context; tearDown() restores the previous instance
		// on the stack, or clears it to null when none is left.
		Context.setContext( newInstance );
		newInstance.setOptimizationRecord( record );
		newInstance.m_prologItemsCompiled = new HashSet<PrologItem>();

		Iterator im = queryContext.getImplicitModuleImports();
		while( im.hasNext() )
		{
			// A failed implicit import is ignored on purpose so that it never stops the context
			// from being created; any error it reported through this context still counts.
			try
			{
				newInstance.importModule( (XQueryModule) im.next() );
			}
			catch( TLException e )
			{
				//Nothing to do here
			}
		}

	}

	public Set<PrologItem> getPrologItems()
	{
		return m_prologItemsCompiled;
	}

	/**
	 * Restore the previous static context for the thread.
	 */
	public static void tearDown()
	{
		// Does nothing when the stack is empty, so extra calls are harmless.
		if( isInitialized() )
		{
			StaticContextStack stack = threadLocal.get();
			stack.pop();
			Context.setContext( stack.isEmpty() ? null : stack.peek() );
		}
	}

	/**
	 * Add a message.
	 *
	 * @param severity
	 *        the severity of the message.
	 * @param message
	 *        a TLMessageEnabled which will encapsulate the
	 *        error.
	 * @return <code>true</code> if the query context accepts
	 *         the message, <code>false</code> otherwise.
	 */
	@Override
	public boolean addMessage( int severity, TLMessageEnabled message )
	{
		// Levels 1 and 2 are the error levels; only those get a stack trace and are counted.
		if( severity == 2 || severity == 1 )
		{
			ExecutionStack stack = getExecutionStack();
			// Assumes every error-level message is a TLException; another kind would fail the
			// cast.
			if( stack != null ) ((TLException) message).setStackTrace( stack );
			m_errorCount++;
		}

		return m_queryContext.log( severity, message );
	}

	/**
	 * @return 0; no user streams are available within this
	 *         context.
	 */
	@Override
	public final int getUserStreamCount()
	{
		return 0;
	}

	/**
	 * @param index
	 *        ignored.
	 * @return null; no user stream is available within this
	 *         context.
	 */
	@Override
	public final InputStream getUserStream( int index )
	{
		return null;
	}

	/**
	 * @param date
	 *        the XSDate supplied.
	 * @return throws UnsupportedOperationException.
	 */
	@Override
	public XSDate getCurrentDate( XSDate date )
	{
		throw new UnsupportedOperationException( "getCurrentDate" );
	}

	/**
	 * @param time
	 *        the XSTime supplied.
	 * @return throws UnsupportedOperationException.
	 */
	@Override
	public XSTime getCurrentTime( XSTime time )
	{
		throw new UnsupportedOperationException( "getCurrentTime" );
	}

	/**
	 * @param dateTime
	 *        the XSDateTime supplied.
	 * @return throws UnsupportedOperationException.
	 */
	@Override
	public XSDateTime getCurrentDateTime( XSDateTime dateTime )
	{
		throw new UnsupportedOperationException( "getCurrentDateTime" );
	}

	/**
	 * @param timezone
	 *        the XSDayTimeDuration supplied.
	 * @return the implicit-timezone option, if set; else throws UnsupportedOperationException.
	 */
	@Override
	public XSDayTimeDuration getCurrentTimezone( XSDayTimeDuration timezone )
	{
		CharArrayReference zone = getOption( XQueryOptions.IMPLICIT_TIMEZONE );
		if( zone == null || zone.equals( "default" ) )
			throw new UnsupportedOperationException( "getCurrentTimezone" );
		timezone.attach( zone );
		// A zone ID is taken at its raw offset, as TimeZoneOption takes it at run time.
		if( !timezone.validate() )
			timezone.attachLong( java.util.TimeZone.getTimeZone( zone.toString() ).getRawOffset() / 1000 );
		return timezone;
	}

	/**
	 * Find the namespace implied from the prefix specified in the
	 * CharArrayReference. Calls resolve(CharArrayReference, boolean)
	 * with the default element flag set to true.
	 *
	 * @param prefix
	 *        the prefix to resolve.
	 * @return the namespace URI the prefix is resolved
	 *         to.
	 */
	@Override
	public final CharArrayReference resolve( CharArrayReference prefix )
	{
		try
		{
			return resolve( prefix, true );
		}
		catch( TLException tlError )
		{
			return null;
		}
	}

	/**
	 * See if the namespace specified, maps to any prefix in the
	 * StaticContext's internal map.
	 *
	 * @param uri
	 *        the namespace to resolve.
	 * @param allowDefault
	 *        whether to reverse resolve if it's the default
	 *        namespace.
	 * @return the prefix the namespace maps to.
	 */
	public CharArrayReference resolveReverse( CharArrayReference uri,
		boolean allowDefault )
	{
		// Given allowDefault false, the default element namespace reverse-resolves to
		// NULL_REFERENCE, meaning no prefix.
		if( allowDefault == false && m_defaultElementNamespace != null
				&& ((Object) uri).equals( m_defaultElementNamespace ) )
		{
			return CharArrayReference.NULL_REFERENCE;
		}
		return m_prefixMap.resolveReverse( uri, allowDefault );
	}

	private PrologItem m_currentPrologItem;

	public final PrologItem getCurrentPrologItem()
	{
		return m_currentPrologItem;
	}

	private Boolean m_isStrictMode;

	public final boolean isStrictMode() throws TLException
	{
		// The option is read once and cached for this context's lifetime; later changes to the
		// STRICT option are not seen.
		if( m_isStrictMode == null )
		{
			m_isStrictMode = XQueryOptions.getBooleanOption( this,
				XQueryOptions.STRICT, true );
		}
		return m_isStrictMode;
	}

	/**
	 * Get extended item stored in the StaticContext.
	 *
	 * @param key
	 *        a CharArrayReference representing the
	 *        URI to the item.
	 * @return the Object associated with specified
	 *         URI stored in the static context.
	 * @throws TLException
	 */
	public final Object getExtendedItem( CharArrayReference key )
			throws TLException
	{
		// Items mapped locally take precedence over the query context's external objects, which
		// are looked up by the key's string form.
		Object obj = (m_extended != null) ? m_extended.get( key ) : null;
		if( obj == null )
			obj = m_queryContext.getExternalObject(
				key.toString() );
		return obj;
	}

	/**
	 * Maps a CharArrayReference to an extended item in
	 * the StaticContext - an item outside of the traditional
	 * XQueryOptions.
	 *
	 * @param key
	 *        CharArrayReference URI of option.
	 * @param value
	 *        value mapped to CharArrayReference.
	 */
	public final void mapExtendedItem( CharArrayReference key, Object value )
	{
		if( m_extended == null )
		{
			m_extended = new HashMap<CharArrayReference, Object>();
		}
		m_extended.put( key, value );
	}

	/**
	 * @return true <code>true</code> if the StaticContext's
	 *         current XQuery version is nov2003, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isNov2003()
	{
		// Compares by literal name, so only an exact "Nov2003" matches.
		return StaticContext.getInstance().getXQueryVersion()
				.getLiteral().equals( "Nov2003" );
	}

	private Map<CharArrayReference, Object> m_extended;
	private NativeArithmetic m_nativeArithmetic;

	/**
	 * @return the native arithmetic, created on first use.
	 */
	public final NativeArithmetic getNativeArithmetic()
	{
		if( m_nativeArithmetic == null )
		{
			m_nativeArithmetic = new NativeArithmetic( this );
		}
		return m_nativeArithmetic;
	}

	public void beginPrologItem( PrologItem item )
	{
		// Each prolog item gets its own variable scope; begin and end must be paired or scopes
		// leak.
		m_scopedVariableMap.enterNewScope();
		m_currentPrologItem = item;
	}

	public void endPrologItem( PrologItem item )
	{
		m_scopedVariableMap.exitNewScope();
		m_currentPrologItem = null;
	}

	/**
	 * Get the XQueryArtifact associated with this
	 * StaticContext.
	 *
	 * @return same.
	 */
	public final XQueryArtifact getArtifact()
	{
		return m_xqueryArtifact;
	}

	/**
	 * Convenience method to determine whether copy-namespaces is
	 * set to preserve.
	 *
	 * @return true if copy-namespaces is preserve, false
	 *         otherwise.
	 */
	public final boolean isCopyNamespacesPreserve()
	{
		CharArrayReference o = getOption(
			XQueryOptions.COPY_NAMESPACES_PRESERVE_MODE );
		// With the option unset, preserve is the default.
		return (o == null) ? true : o.equals( XQueryOptions.PRESERVE );
	}

	/**
	 * Convenience method to determine whether copy-namespaces is
	 * set to inherit.
	 *
	 * @return true if copy-namespaces is inherit, false otherwise.
	 */
	public final boolean isCopyNamespacesInherit()
	{
		CharArrayReference o = getOption(
			XQueryOptions.COPY_NAMESPACES_INHERIT_MODE );
		// With the option unset, inherit is the default.
		return (o == null) ? true : o.equals( XQueryOptions.INHERIT );
	}

	/**
	 * Method to update optimization record. TODO Shouldn't be happening at
	 * this level.
	 */
	@Override
	public final void setOptimizationRecord( OptimizationRecord record )
	{
		super.setOptimizationRecord( record );
	}

	/**
	 * Imports a module into the static content.
	 *
	 * @param modNamespace
	 *        namespace for the module.
	 * @param hintUris
	 *        hints for where the module may be located.
	 * @return the target namespace of the module imported.
	 */
	public final CharArrayReference importModule(
		CharArrayReference modNamespace, List<CharArrayReference> hintUris )
			throws TLException
	{
		// logic to detect circular module imports:
		XQueryModule mod = null;
		// Cycles are matched by hash code only, so two different namespaces whose hashes collide
		// are treated as the same module.
		int modNamespaceHash = modNamespace.hashCode();
		if( m_modulesBeingImported.isEmpty() == false )
		{
			IntStack temp = new IntStack();
			// The stack is drained into a temporary stack while scanning and then refilled, so the
			// original order is kept once the scan ends.
			while( m_modulesBeingImported.isEmpty() == false )
			{
				if( modNamespaceHash == m_modulesBeingImported.peek() )
				{
					CyclicModuleImportException e = new CyclicModuleImportException();
					e.setArguments( modNamespace.toString() );
					// Whether compilation stops here depends on what error() does; if it returns,
					// the import goes ahead and the hash is pushed anyway.
					error( e );
				}
				temp.push( m_modulesBeingImported.pop() );
			}
			while( temp.isEmpty() == false )
			{
				m_modulesBeingImported.push( temp.pop() );
			}
		}
		m_modulesBeingImported.push( modNamespaceHash );
		try
		{
			mod = ModuleMgmtFunctions.registerTransientModule( modNamespace,
				hintUris, this, getQueryEnvironment() );
		}
		catch( TLException e )
		{
			error( e );
		}
		finally
		{
			// Pops entries until this module's own hash has been removed, which also discards
			// anything a failed nested import left above it, so the stack is back to its state
			// before this call.
			boolean found = false;
			while( m_modulesBeingImported.isEmpty() == false && !found )
			{
				if( modNamespaceHash == m_modulesBeingImported.pop() )
				{
					found = true;
				}
			}
		}
		// Returns NULL_REFERENCE rather than null when registration failed, so callers can always
		// dereference the result.
		return (mod != null) ? mod.getTargetNamespace()
				: CharArrayReference.NULL_REFERENCE;
	}

	/**
	 * Imports a module into the static content.
	 *
	 * @param module
	 *        the XQueryModule to import.
	 */
	public final void importModule( XQueryModule module ) throws TLException
	{
		m_queryEnvironment.importModule( module );
	}

	/**
	 * Get the external variables from within this
	 * active StaticContext.
	 *
	 * @return same.
	 */
	public ExternalVariables getExternalVariables()
	{
		// Builds a new view on each call over the same variable map.
		return new ExternalVariables( m_scopedVariableMap );
	}

	/**
	 * Get the "virtual base" in the static context's virtual queriable.
	 *
	 * @return same.
	 */
	public static MetaReferenceSet getVirtualBase()
	{
		// Must be called while a context is on the thread's stack.
		return new MetaReferenceSet( StaticContext.getInstance().getVirtualQueriableReference() ).addRoot();
	}

	/*
	 * Compile-time methods.
	 */

	public final void decorateBindings() throws TLException
	{
		// Resets the base of every global variable's bound sequence, each with a fresh empty
		// stack.
		Iterator bindings = m_scopedVariableMap.globalsIterator();
		while( bindings.hasNext() )
		{
			Variable variable = (Variable) bindings.next();
			variable.getBoundSequence().setBase( null, true, null,
				new Stack() );
		}
	}

	/*
	 * Whether the namespace URI of the name is one of
	 * RESERVED_NAMESPACE_URIS.
	 */
	public static boolean isIllegalNamespace( QName name )
	{
		// Callers must pass a non-null name; the check is an assertion only.
		assert (name != null)
				: "StaticContext::isIllegalNamespace(): name is null.";
		return RESERVED_NAMESPACE_URIS.contains( name.getNamespaceURI() );
	}

	public void setQueryClassName( CharArrayReference name )
	{
		m_queryClassName = name;
	}

	public CharArrayReference getQueryClassName()
	{
		return m_queryClassName;
	}

	@Override
	public QueryEnvironment getQueryEnvironment()
	{
		return m_queryEnvironment;
	}
	private CharArrayReference m_queryClassName;

	/**
	 * Get the currently active StaticContext for the
	 * Thread.
	 *
	 * @return same.
	 */
	public static StaticContext getInstance()
	{
		return threadLocal.get().peek();
	}
	private XQueryArtifact m_xqueryArtifact;
	private IntStack m_modulesBeingImported = new IntStack();

	public final PrefixMapping getActiveNamespaces()
	{
		return m_activeNamespaces;
	}

	public final void setBaseURI( CharArrayReference baseURI )
			throws TLException
	{
		assert (baseURI != null)
				: "StaticContext::setBaseURI(): baseURI is null.";
		assert (m_queryEnvironment != null)
				: "StaticContext::setBaseURI(): m_queryEnvironment is null.";
		// Redeclaration is logged as an error, but the new base URI is still set.
		if( m_queryEnvironment.getBaseURI() != null )
		{
			log( 2, StaticException.baseUriRedeclared() );
		}
		m_queryEnvironment.setBaseURI( baseURI );
	}

	public final void addPrefixMapping( CharArrayReference prefix,
		CharArrayReference namespaceURI ) throws TLException
	{
		assert (prefix != null)
				: "StaticContext::addPrefixMapping(): prefix is null.";
		assert (namespaceURI != null)
				: "StaticContext::addPrefixMapping(): uri is null.";
		// All prefixes are in scope.
		String prefixString = prefix.toString();
		// An empty URI is an error only under Nov2003; in other versions it later removes the
		// prefix mapping, see below.
		if( namespaceURI.length() == 0 )
		{
			if( isNov2003() )
				error( StaticException.zeroLengthUri( prefixString ) );
		}
		if( prefix.equals( XMLNS_PREFIX ) )
		{
			error( StaticException.cannotMapXmlns() );
		}
		else
		{
			if( prefix.equals( Namespaces.XML_PREFIX ) == true )
			{
				// Binding the xml prefix is allowed only under the Jan2007 version.
				if( getXQueryVersion() != XQueryVersion.XQUERY_1_0_JAN2007 )
				{
					error( StaticException.cannotMapXml() );
				}
			}
		}
		// Declarations that bind the XML namespace skip the duplicate and system checks and are
		// never added to the prefix map.
		if( namespaceURI.equals( Namespaces.XML_URI ) )
		{
			if( prefix.equals( Namespaces.XML_PREFIX ) == false )
			{
				error( StaticException.xmlNamespaceMisbound() );
			}
		}
		else
		{
			{
				CharArrayReference previous = m_declaredPrefixes.get( prefix );
				if( previous != null )
				{
					error( StaticException.prefixAlreadyMapped( prefixString,
						previous.toString() ) );
				}
				else
				{
					// Keys and values are copied, presumably so that later changes to the parser's
					// backing buffer cannot alter stored entries.
					m_declaredPrefixes.put( prefix.copy( true ),
						namespaceURI.copy( true ) );
				}
			}
			{
				MappedNamespace existingMapped = m_prefixMap.getMapping(
					m_queryEnvironment, prefix, -1 );
				// Overriding a system mapping, such as the defaults loaded at create(), is
				// allowed; only redeclaring a mapping that is not a system mapping is an error.
				if( existingMapped != null
						&& existingMapped.isSystemMapped() == false )
				{
					/*
					 * NOTE we are not allowing user's to override system
					 * prefixes. It is unclear what the spec says with respect
					 * to this transaction. Some may say it is a static error.
					 */
					error( StaticException.prefixAlreadyMapped( prefixString,
						existingMapped.getNamespaceURI().toString() ) );
				}
			}
			// An empty URI undeclares the prefix instead of binding it to an empty namespace.
			if( Strings.lengthOf( namespaceURI ) == 0 )
			{
				m_prefixMap.remove( m_queryEnvironment, prefix );
			}
			else
			{
				m_prefixMap.put( m_queryEnvironment, prefix, namespaceURI,
					-1 );
			}
		}
	}

	public final void setDefaultElementNamespace( CharArrayReference uri )
			throws TLException
	{
		assert (uri != null)
				: "StaticContext::setDefaultElementNamespace(): uri is null.";
		// A second declaration is reported, but it still overwrites the earlier value.
		if( m_hasDefaultElementNamespaceBeenSet == true )
		{
			error( StaticException.prefixAlreadyMapped(
				"{default element namespace}",
				(m_defaultElementNamespace != null)
						? m_defaultElementNamespace.toString() : "{local}" ) );
		}
		m_hasDefaultElementNamespaceBeenSet = true;
		if( uri.length() == 0 )
		{
			// There seems to be some question
			// as to whether we should error
			// here.
			m_defaultElementNamespace = null;
		}
		else
		{
			// All prefixes are in scope.
			m_defaultElementNamespace = new GlobalNamespace( null, uri );
			// A null prefix in the in-scope map stands for the default element namespace.
			m_queryEnvironment.getInScopeNamespaces().put( m_queryEnvironment,
				null, uri, -1 );
		}
	}

	public final void setDefaultFunctionNamespace( CharArrayReference uri )
			throws TLException
	{
		assert (uri != null)
				: "StaticContext::setDefaultFunctionNamespace(): uri is null.";
		if( m_hasDefaultFunctionNamespaceBeenSet == true )
		{
			error( StaticException.prefixAlreadyMapped(
				"{default function namespace}",
				(m_defaultFunctionNamespace != null)
						? m_defaultFunctionNamespace.toString() : "{local}" ) );
		}
		m_hasDefaultFunctionNamespaceBeenSet = true;
		if( uri.length() == 0 )
		{
			// There seems to be some question
			// as to whether we should error
			// here.
			m_defaultFunctionNamespace = null;
		}
		else
		{
			m_defaultFunctionNamespace = uri;
		}
	}

	public final int getXMLSpace()
	{
		CharArrayReference option = getOption( XQueryOptions.XMLSPACE_HANDLING );
		// With the option unset, boundary whitespace is stripped.
		if( option == null
				|| option.equals( XQueryOptions.XMLSPACE_STRIP ) == true )
		{
			return STRIP;
		}
		else if( option.equals( XQueryOptions.XMLSPACE_PRESERVE ) == true )
		{
			return PRESERVE;
		}
		else
		{
			assert false
					: "StaticContext::getXMLSpace(): unknown value for option.";
		}
		// Reached only after the assertion for an unknown value; with assertions off, STRIP is the
		// fallback.
		return STRIP;
	}

	public final void setXMLSpace( int mode )
	{
		assert (mode == STRIP || mode == PRESERVE)
				: "StaticContext::setXMLSpace(): invalid value.";
		try
		{
			setOption( XQueryOptions.XMLSPACE_HANDLING,
				(mode == PRESERVE) ? XQueryOptions.XMLSPACE_PRESERVE
						: XQueryOptions.XMLSPACE_STRIP );
		}
		catch( TLException e )
		{
			assert false
					: "StaticContext::setXMLSpace(): unexpected exception.";
		}
	}

	public final void setDefaultCollation( CharArrayReference collationURI )
			throws TLException
	{
		assert (collationURI != null)
				: "StaticContext::setDefaultCollation(): collationURI is null.";
		if( m_isDefaultCollationDeclared == true )
		{
			error( StaticException.defaultCollationRedeclared() );
		}
		m_isDefaultCollationDeclared = true;
		// A relative collation is resolved against the base URI before it is compared.
		if( URI.isRelative( collationURI ) )
		{
			collationURI = new URI( this, collationURI ).getURI();
		}
		XQueryVersion version = getXQueryVersion();
		// Only the version's own default collation is accepted.
		if( collationURI.equals( version.getDefaultCollation() ) == false )
		{
			error( StaticException.illegalCollation(
				collationURI.toString() ) );
		}
		setOption( XQueryOptions.DEFAULT_COLLATION, collationURI );
	}

	public final CharArrayReference getDefaultCollation()
	{
		return getOption( XQueryOptions.DEFAULT_COLLATION );
	}

	public final void addFunctionDefinition( FunctionDefinition body )
			throws TLException
	{
		QName name = body.getName();
		if( isIllegalNamespace( body.getName() ) )
		{
			error( StaticException.illegalFunctionNamespace(
				body.getName().getNamespaceURI().toString() ) );
		}
		SequenceType[][] parameters = body.getSignatures();
		int count1 = parameters.length;
		FunctionDescriptor previous = getFunctionDescriptor( name, true );
		if( previous != null )
		{
			SequenceType[][] p2 = previous.getSignatures();
			for( SequenceType[] parameters2: p2 )
			{
				int count2 = parameters2.length;
				// Each local signature's arity is compared with every signature of the previous
				// descriptor; any matching arity is logged as a redeclaration, but the new
				// definition still replaces the old one.
				for( int i = 0; i < count1; i++ )
				{
					if( count2 == parameters[i].length )
					{
						log( 2, StaticException.functionRedeclared(
							name.toString(), count1 ) );
					}
				}
			}
		}
		// The last definition put under a name wins.
		m_functionDefinitions.put( name, body );
	}

	public final void addVariableDefinition( VariableDefinition body )
	{
		m_variableDefinitions.put( body.getName(), body );
	}

	public final Iterator<PrologVariable> getGlobals()
	{
		return m_scopedVariableMap.globalsIterator();
	}

	public final void clearVariables()
	{
		m_scopedVariableMap.clearGlobals();
		m_variableDefinitions.clear();
	}

	public final void setGlobalBinding( PrologVariable binding )
	{
		m_scopedVariableMap.bind( binding );
	}

	public final void setBinding( Variable binding )
	{
		if( binding != null ) m_scopedVariableMap.bind( binding );
	}

	public final Variable getBinding( QName reference ) throws TLException
	{
		Variable variable = m_scopedVariableMap.getBinding( reference );
		if( variable == null )
		{
			variable = m_queryEnvironment.getInScopeModules().getVariable( reference );
		}
		return variable;
	}

	public final void removeBinding( QName reference )
	{
		if( reference != null ) m_scopedVariableMap.unbind( reference );
	}

	public FunctionDefinition getFunctionDefinition( QName name )
	{
		return m_functionDefinitions.get( name );
	}

	public Iterator<FunctionDefinition> getFunctionDefinitions()
	{
		return m_functionDefinitions.values().iterator();
	}

	public int getFunctionDefinitionCount()
	{
		return m_functionDefinitions.size();
	}

	public Iterator<VariableDefinition> getVariableDefinitions()
	{
		return m_variableDefinitions.values().iterator();
	}

	public int getVariableDefinitionCount()
	{
		return m_variableDefinitions.size();
	}

	public CharArrayReference resolve( CharArrayReference reference,
		boolean isElementOrType ) throws TLException
	{
		CharArrayReference uri;
		if( reference == null )
		{
			if( isElementOrType == true )
			{
				// Element and type names with no prefix look first at namespaces declared on
				// constructed elements, then at the declared default element namespace.
				uri = (m_activeNamespaces != null)
						? m_activeNamespaces.resolve( reference ) : null;
				if( uri == null )
				{
					uri = (m_defaultElementNamespace != null)
							? m_defaultElementNamespace.getNamespaceURI()
							: null;
				}
			}
			else
			{
				// Names with no prefix that are not elements or types, such as attributes, resolve
				// to no namespace.
				uri = null;
			}
		}
		else if( reference.length() == 1 && reference.charAt( 0 ) == '*' )
		{
			uri = reference;
		}
		else
		{
			// Active (element-scoped) mappings take precedence over prolog and system mappings.
			uri = (m_activeNamespaces != null)
					? m_activeNamespaces.resolve( reference ) : null;
			if( uri == null )
			{
				uri = m_prefixMap.resolve( reference );
			}
			if( uri == null )
			{
				error( StaticException.unresolvablePrefix(
					reference.toString() ) );
			}
		}
		return uri;
	}

	public MappedNamespace resolveNamespace( CharArrayReference reference,
		boolean isElementOrType ) throws TLException
	{
		MappedNamespace namespace;
		if( reference == null )
		{
			if( isElementOrType == true )
			{
				namespace = (m_activeNamespaces != null)
						? m_activeNamespaces.getMapping( reference ) : null;
				if( namespace == null )
				{
					namespace = m_defaultElementNamespace;
				}
			}
			else
			{
				namespace = null;
			}
		}
		else if( reference.length() == 1 && reference.charAt( 0 ) == '*' )
		{
			namespace = GlobalNamespace.ANY;
		}
		else
		{
			namespace = (m_activeNamespaces != null)
					? m_activeNamespaces.getMapping( reference ) : null;
			if( namespace == null )
			{
				namespace = m_prefixMap.getMapping( reference );
			}
			if( namespace == null )
			{
				error( StaticException.unresolvablePrefix(
					reference.toString() ) );
			}
		}
		return namespace;
	}

	/**
	 * Resolve the prefix of a function name to a namespace URI. A null
	 * prefix yields the default function namespace.
	 *
	 * @param reference
	 *        the prefix to resolve.
	 * @return the namespace URI, or null if the prefix is unresolvable.
	 * @throws TLException
	 */
	public CharArrayReference resolveFunction( CharArrayReference reference ) throws TLException
	{
		CharArrayReference uri = null;
		if( reference == null )
		{
			uri = m_defaultFunctionNamespace;
		}
		else if( reference.length() == 1 && reference.charAt( 0 ) == '*' )
		{
			uri = reference;
		}
		else
		{
			uri = m_prefixMap.resolve( reference );
			if( uri == null )
			{
				// Unlike resolve(), an unresolvable function prefix is only logged, and null is
				// returned.
				log( 2, StaticException.unresolvablePrefix( reference.toString() ) );
			}
		}
		return uri;
	}

	public final CharArrayReference getDefaultNamespaceForElements()
	{
		return (m_defaultElementNamespace != null)
				? m_defaultElementNamespace.getNamespaceURI() : null;
	}

	public final CharArrayReference getDefaultNamespaceForFunctions()
	{
		return m_defaultFunctionNamespace;
	}

	public final void log( int level, String message ) throws StaticException
	{
		// A message the query context refuses is turned into a thrown exception; it is then not
		// counted.
		if( m_queryContext.log( level, message ) == false )
		{
			throw StaticException.genericError( message );
		}
		// Levels 1 and 2 count as errors; other levels are informational only.
		if( level == 2 || level == 1 )
		{
			m_errorCount++;
		}
	}

	public final void log( int level, CharArrayReference message )
			throws StaticException
	{
		if( m_queryContext.log( level, message ) == false )
		{
			throw StaticException.genericError( message.toString() );
		}
		if( level == 2 || level == 1 )
		{
			m_errorCount++;
		}
	}

	/**
	 * Serialize the TLException to std err, if <code>Context.TRACE</code> is
	 * not <code>null</code>.
	 */
	@Override
	public final void log( int level, TLMessageEnabled message )
			throws TLException
	{
		// Traces to stderr only when TRACE is set.
		if( TRACE != null && message.isThrowable() )
			((Throwable) message).printStackTrace( System.err );
		TLException exception;
		if( message.isThrowable() )
		{
			exception = (TLException) message;
			ExecutionStack stack = m_queryContext.getExecutionStack();
			// An existing stack trace is never overwritten, so the innermost location is kept.
			if( stack != null && exception.hasStackTrace() == false )
				exception.setStackTrace( stack );
		}
		if( m_queryContext.log( level, message ) == false )
		{
			// When the context rejects a message that is not a Throwable, nothing is thrown, but
			// it is still counted.
			if( message.isThrowable() == true )
				throw (TLException) message;
		}
		if( level == 2 || level == 1 )
		{
			m_errorCount++;
		}
	}

	public final int getErrorCount()
	{
		return m_errorCount;
	}

	public QName resolve( XSQName value, boolean isElementOrType )
			throws TLException
	{
		assert (value != null)
				: "StaticContext::resolve(): xsQName is null.";
		assert (value.getArray() != null)
				: "StaticContext::resolve(): xsQName.source is null.";
		CharArrayReference uri = value.getNamespaceURI();
		if( uri == null )
		{
			// The prefix is resolved only when the value carries no URI yet.
			uri = resolve( value.getPrefix(),
				isElementOrType );
		}
		return m_qNameTable.get( uri, value.getLocalName() );
	}

	@Override
	public final CharArrayReference getOption( QName key )
	{
		// Options set on the query take precedence over those of the execution context.
		CharArrayReference value = m_queryContext.getOption( key );
		if( value == null )
		{
			value = m_executionContext.getOption( key );
		}
		return value;
	}

	public SequenceType swapContextType( SequenceType newType )
	{
		SequenceType oldType = m_contextType;
		m_contextType = newType;
		return oldType;
	}

	/**
	 * Gets the current context type.
	 *
	 * @return same.
	 */
	public SequenceType getContextType()
	{
		return m_contextType;
	}

	public final SchemaComponent getType( QName name )
	{
		return getInScopeSchemas().getType( name );
	}

	/**
	 * Only the error codes are kept, so a missing resource or missing procedure can be told apart
	 * from other failures when lookups fail.
	 */
	private static final String RESOURCE_DOES_NOT_EXIST = QueryException.resourceDoesNotExist( "" ).getCode();
	private static final String PROCEDURE_DOES_NOT_EXIST = QueryException.storedProcedureDoesNotExist( "" ).getCode();

	public final FunctionDescriptor getFunctionDescriptor( QName name, boolean useStaticContext ) throws TLException
	{
		FunctionDescriptor descriptor = null;
		// A name in the TLSP namespace is looked up as a stored procedure; if the procedure or
		// resource is missing, a generic descriptor stands in so compilation can go on.
		if( Namespaces.TLSP_URI.equals( name.getNamespaceURI() ) )
		{
			try
			{
				descriptor = m_queryEnvironment.getProcedureDescriptor( name );
			}
			catch( TLException e )
			{
				String code = e.getCode();
				if( code.equals( RESOURCE_DOES_NOT_EXIST ) || code.equals( PROCEDURE_DOES_NOT_EXIST ))
				{
					descriptor = new GenericProcedureDescriptor( name );
				}
				else
				{
					throw e;
				}
			}
		}
		else
		{
			descriptor = getFunctionDefinition( name );
		}
		// Falls back to the environment for built-in and imported functions when no local
		// definition or procedure matched.
		if( descriptor == null )
		{
			descriptor = m_queryEnvironment.getFunctionDescriptor( this, name, useStaticContext );
		}
		return descriptor;
	}

	public final CharArrayReference importSchema( CharArrayReference targetNS, List<CharArrayReference> locations ) throws TLException
	{
		assert (m_queryEnvironment != null)
				: "StaticContext::importSchema(): m_queryEnvironment is null.";
		return m_queryEnvironment.importSchema( this, targetNS, locations );
	}

	public final void compileInScopeSchemas() throws TLException
	{
		assert (m_queryEnvironment != null)
				: "StaticContext::compileInScopeSchemas(): m_queryEnvironment is null.";
		m_queryEnvironment.compileInScopeSchemas();
	}

	public void addPassiveNamespace( CharArrayReference prefix,
		CharArrayReference uri )
	{
		m_prefixMap.addGlobalMapping( prefix, uri );
	}

	public CharArrayReference lookupPassiveNamespaceURI(
		CharArrayReference prefix )
	{
		return m_prefixMap.get( prefix );
	}

	public CharArrayReference lookupPassiveNamespacePrefix(
		CharArrayReference uri )
	{
		return m_prefixMap.resolveReverse( uri, false );
	}

	public void addActiveNamespace( CharArrayReference prefix,
		CharArrayReference uri, int scopeDepth )
	{
		assert (uri != null)
				: "StaticContext::addActiveNamespace(): uri is null.";
		if( m_activeNamespaces == null )
		{
			m_activeNamespaces = new PrefixMapping();
		}
		m_activeNamespaces.put( m_queryEnvironment, prefix, uri, scopeDepth + m_activeDepthBase );
	}

	/**
	 * Sets the active namespaces of a constructor nested in an enclosed expression (its depths
	 * restart at 0) above those of the constructors around it, or takes them back down, so that
	 * its unwinding leaves theirs in scope.
	 */
	public void nestActiveNamespaces( boolean nest )
	{
		m_activeDepthBase += nest ? 0x10000 : -0x10000;
	}

	public CharArrayReference lookupActiveNamespaceURI(
		CharArrayReference prefix, int scopeDepth )
	{
		CharArrayReference uri = null;
		if( m_activeNamespaces != null )
		{
			uri = m_activeNamespaces.get( m_queryEnvironment, prefix,
				scopeDepth + m_activeDepthBase );
		}
		// An empty active URI, which undeclares a prefix, falls back to the passive mapping for
		// that prefix.
		if( uri == null || uri.length() == 0 )
		{
			uri = m_prefixMap.get( m_queryEnvironment, prefix,
				-1 );
		}
		return uri;
	}

	public CharArrayReference lookupActiveNamespacePrefix(
		CharArrayReference uri )
	{
		CharArrayReference prefix = (m_activeNamespaces == null) ? null: m_activeNamespaces.resolveReverse( uri, false );
		if( prefix == null )
		{
			/*
			 * Fall back to the passive mappings.
			 */
			prefix = m_prefixMap.resolveReverse( uri, false );
		}
		return prefix;
	}
	private Stack<FunctionDefinition.FDInstance> m_udfCallStack = new Stack<FDInstance>();

	public boolean isProcessingUDF()
	{
		// Depends on the Stack peek() returning null when empty, rather than throwing.
		return m_udfCallStack.peek() != null;
	}

	public void addToFunctionStack( FDInstance instance )
	{

		m_udfCallStack.push( instance );

	}

	public final Iterator<FunctionDefinition.FDInstance> functionsInContext()
	{
		return m_udfCallStack.iterator();
	}

	public void endCurrentFunction()
	{
		assert !m_udfCallStack.isEmpty() : "Function stack is empty";
		m_udfCallStack.pop();

	}

	public boolean isInFunctionStack( FunctionDefinition.FDInstance executionFD )
	{

		boolean result = false;
		Iterator poss = m_udfCallStack.iterator();
		while( poss.hasNext() && !result )
		{
			FDInstance current = (FDInstance) poss.next();
			// Identity comparison: only the same FDInstance object counts, not an equal one.
			result = current == executionFD;
		}
		return result;
	}

	public void clearFunctionDefinitions()
	{
		// Clears the call stack too, so no stale instance refers to a definition that has been
		// removed.
		m_udfCallStack.clear();
		m_functionDefinitions.clear();
	}

	public FDInstance getCurrentUDF()
	{
		return m_udfCallStack.peek();
	}

	public final void declareModule( CharArrayReference modulePrefix,
		CharArrayReference moduleNamespace ) throws TLException
	{
		// The module prefix goes through the same checks as any prefix declaration, so a
		// conflicting prefix is reported first.
		addPrefixMapping( modulePrefix, moduleNamespace );
		m_queryEnvironment.setDeclaredModuleNamespace( moduleNamespace );
	}

	public final CharArrayReference getModuleNamespace()
	{
		return m_queryEnvironment.getModuleNamespace();
	}

	/**
	 * Remove the active namespaces mapped at the specified
	 * scope.
	 *
	 * @param scopeDepth
	 *        the depth to remove.
	 */
	public void unwindActiveNamespaces( int scopeDepth )
	{
		if( m_activeNamespaces != null )
		{
			m_activeNamespaces.unwind( m_queryEnvironment, scopeDepth + m_activeDepthBase );
		}
	}

	/**
	 * Get a DynamicQueriable representing the virtual queriable of the module
	 * in which this context was called.
	 *
	 * @param lexical
	 *        the lexical form under which the queriable is registered.
	 * @return same.
	 */
	public final DynamicQueriable getDynamicQueriable( CharArrayReference lexical )
	{
		assert (lexical != null)
				: "BaseContext::getDynamicQueriable(): lexical is null.";
		Queriable virt = getVirtualQueriable();
		GenericSchemaDefinition sdef =
				(GenericSchemaDefinition) virt.getSchemaDefinition();
		DynamicQueriable queriable = new DynamicQueriable( sdef );
		// The queriable gets the index under which the environment registered it.
		queriable.setIndex(
			m_queryEnvironment.addQueriable( lexical, queriable, true ).getIndex() );
		return queriable;
	}
	private PrefixMapping m_prefixMap;
	private Map<CharArrayReference, CharArrayReference> m_declaredPrefixes;
	private GlobalNamespace m_defaultElementNamespace;
	private boolean m_hasDefaultElementNamespaceBeenSet;
	private CharArrayReference m_defaultFunctionNamespace;
	private boolean m_hasDefaultFunctionNamespaceBeenSet;
	private ScopedVariableMap m_scopedVariableMap;
	private Map<QName, FunctionDefinition> m_functionDefinitions;
	private Map<QName, VariableDefinition> m_variableDefinitions;
	private int m_errorCount;
	private PrefixMapping m_activeNamespaces;
	private int m_activeDepthBase;
	private SequenceType m_contextType;
	private boolean m_isDefaultCollationDeclared;
	private Set<PrologItem> m_prologItemsCompiled;

	/**
	 * Load the default prefix/namespace mappings into the specified prefix
	 * mapping.
	 *
	 * @param prefixMap the prefix mapping to load with defaults.
	 */
	public static void loadDefaultMappings( PrefixMapping prefixMap )
	{
		for( Map.Entry<CharArrayReference, CharArrayReference> entry: DEFAULT_NAMESPACE_MAPPINGS.entrySet() )
		{
			prefixMap.addSystemMapping( entry.getKey(), entry.getValue() );
		}
	}

	public static String[] getDefaultNamespacePrefixes()
	{
		Set<CharArrayReference> prefixes = DEFAULT_NAMESPACE_MAPPINGS.keySet();
		String[] array = new String[prefixes.size()];
		int offset = 0;
		for( CharArrayReference prefix: prefixes )
		{
			// A null prefix, used for the default namespace, is shown as an empty string.
			array[offset++] = (prefix != null) ? prefix.toString() : "";
		}
		return array;
	}

	public static CharArrayReference getDefaultNamespace( CharArrayReference prefix )
	{
		CharArrayReference namespaceURI = DEFAULT_NAMESPACE_MAPPINGS.get( prefix );
		return namespaceURI;
	}

	private static final Map<CharArrayReference, CharArrayReference> DEFAULT_NAMESPACE_MAPPINGS = new HashMap<CharArrayReference, CharArrayReference>();

	static
	{
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.TIG_PREFIX, Namespaces.TIG_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.FN_PREFIX, Namespaces.FN_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.XDT_PREFIX, Namespaces.XDT_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.OP_PREFIX, Namespaces.OP_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.LOCAL_PREFIX, Namespaces.LOCAL_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.XS_PREFIX, Namespaces.XS_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.XSI_PREFIX, Namespaces.XSI_URI );
		DEFAULT_NAMESPACE_MAPPINGS.put( Namespaces.TLSP_PREFIX, Namespaces.TLSP_URI );
		// Deployment properties may add further default prefix mappings.
		XQueryEngine.getDeploymentProperties( new DeploymentListener()
		{
			public String getPrefix()
			{
				return "namespace.default.";
			}

			public void onProperty( String key, String value )
			{
				// Deployment properties may add further mappings or replace a built-in one for the
				// same prefix; they are read once, when the class loads.
				DEFAULT_NAMESPACE_MAPPINGS.put( new CharString( key ), new CharString( value ) );
			}
		} );
	}
	private static final String XMLNS_PREFIX = "xmlns";
}
