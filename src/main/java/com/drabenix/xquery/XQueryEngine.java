package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Version;
import com.drabenix.util.cache.LRUCache;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.OptionSource;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.collation.CodepointCollation;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.common.BufferManager;
import com.drabenix.xquery.common.StandaloneExecutionContext;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dom.DOMQueriable;
import com.drabenix.xquery.framework.ConcreteXQueryStatement;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.OptionalComponent;
import com.drabenix.xquery.framework.PreparedXQueryStatement;
import com.drabenix.xquery.framework.ShutdownHook;
import com.drabenix.xquery.framework.StagedXQueryStatement;
import com.drabenix.xquery.framework.StartupHook;
import com.drabenix.xquery.framework.UniqueIdGenerator;
import com.drabenix.xquery.framework.deployment.DeploymentListener;
import com.drabenix.xquery.framework.deployment.ObjectDeploymentListener;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;
import com.drabenix.xquery.framework.parser.ParserRegistry;
import com.drabenix.xquery.framework.shared.IndexRegistry;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.internal.InternalExecutionContext;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.module.XQueryModules;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * The engine class for XQuery -- encapulates all state for one instance of the db.
 * 
 * 
 * @see ExecutionContext the context in which the engine connects to the system and its storage manager.
 * @see OutputSequence the the output sink for the query results
 * @see Queriable the interface between query engine and storage engine.
 * @see XQueryStatement provides a convienience wrapper for a query along with its operational context.
 * 
 */
public class XQueryEngine implements OptionSource {

	/**
	 * The internal execution context wrapping the context passed to initialize.
	 */
	private InternalExecutionContext m_executionContext;

	/**
	 * Internal unique Id generator.
	 */
	private UniqueIdGenerator m_uniqueIdGenerator;

	/**
	 * The registry that stores all registered functions.
	 */
	private FunctionRegistry m_functionRegistry;

	/**
	 * the query store--caches prepared and stored queries.
	 */
	private final LRUCache<CharArrayReference, XQueryStatement> m_queryStore;

	/**
	 * parser fetches parser factories
	 */
	private ParserRegistry m_parserRegistry;
	
	/**
	 * Handed out by getBufferAllocator; set in initializeMemoryManagement during initialize and
	 * shut down in shutdown, so it is null before initialize.
	 */
	private XQueryBufferAllocator m_xqueryBufferAllocator;

	/**
	 * The destination pathname of the statically generated classes.
	 */
	public static final String CLASS_PATH = 
		new Version(System.getProperty("java.version")).compareTo(Version.JRE_1_4_2_05) >= 0
			? "com.drabenix.xquery.gen."
			: "com/drabenix/xquery/gen/";

	/**
	 * The size of the query store within the engine.
	 */
	public static final int CACHE_SIZE = 1000;

	/**
	 * Created and initialized last in initialize, after the function and parser registries;
	 * cleared to null by shutdown.
	 */
	private IndexRegistry m_indexRegistry;	

	/**
	 * Flag - set at startup and cleared after shutdown.
	 */
	private boolean m_isStarted;

	/**
	 * Constructor -- prepares the query store.
	 */
	public XQueryEngine() {
		// Bounded at CACHE_SIZE entries; prepared statements, stored procedures and saved
		// procedures all share this one store, keyed by id or name.
		m_queryStore = new LRUCache<CharArrayReference, XQueryStatement>(CACHE_SIZE);

		// The static system context is bound to this engine at construction, before initialize
		// runs; shutdown releases it again, so only one engine at a time can own it.
		DefaultSystemContext.initializeStaticInstance(this);
	}

	/**
	 * Implements {@code OptionSource}.
	 */
	public CharArrayReference getOption(final QName optionName) {
		// Delegates to the internal context, which exists only between initialize and shutdown;
		// calling this outside that window throws NullPointerException.
		return getInternalContext().getOption(optionName);
	}

	/**
	 * Returns the deployment properties loaded from the class path.
	 * 
	 * @return the deployment properties
	 */
	static public synchronized Properties getDeploymentProperties() {
		// DEPLOYMENT_PROPERTIES is loaded once in the static initializer and is returned as the
		// shared instance, so callers see and affect the same object.
		return DEPLOYMENT_PROPERTIES;
	}

	/**
	 * Finds all deployment properties starting with the {@code prefix} given in {@code listener} and passes
	 * them to {@code listener}.
	 * 
	 * @param listener The listener to receive properties.
	 */
	static public void getDeploymentProperties(DeploymentListener listener) {
		// Every key that starts with the prefix is passed on with the prefix stripped; a key equal
		// to the prefix is passed on as the empty string. For example, with prefix "collation."
		// the key "collation.x" is delivered as "x".
		final String prefix = listener.getPrefix();
		final int prefixLength = prefix.length();
		for (Map.Entry<Object, Object> property : getDeploymentProperties().entrySet()) {
			// The cast assumes every key is a String, which holds for entries read by
			// Properties.load.
			final String key = (String) property.getKey();
			if (key.startsWith(prefix)) {
				listener.onProperty(
					key.length() <= prefixLength ? "" : key.substring(prefixLength),
					(String) property.getValue());
			}
		}
	}

	/**
	 * 
	 * Quick and dirty way of adding this procedure into the queryStore. This should only really be done when
	 * storing the procedure from the StoredProcedure.
	 * 
	 * @param sp
	 */
	public synchronized void save(StoredProcedure sp) {
		// Synchronizes on the engine, not on m_queryStore, so it does not exclude
		// removeStoredQueryFromCache or flushQueryStore, which lock the store itself.
		m_queryStore.put(sp.getName(), sp);
	}

	/**
	 * Delegate the call to XQueryModules class.
	 * 
	 * @param uri The URI to be used as the key to lookup.
	 * @return An instance of xquery module.
	 */
	public static XQueryModule lookupModule(CharArrayReference uri) {
		return XQueryModules.getModule(uri);
	}

	
	
    public final XQueryBufferAllocator getBufferAllocator ()
    {
        return m_xqueryBufferAllocator;
    }
    
	/**
	 * Initialize the XQuery Engine with a new function registry and a default
	 * Stand alone execution context.
	 * 
	 * @throws TLException
	 */
	public final void initialize() throws TLException {
		// Uses a fresh function registry, so functions registered with another engine are not seen
		// here.
		initialize(new StandaloneExecutionContext(), new FunctionRegistry());
	}

	/**
     * Initialize the XQuery Engine with a new function registry and with the
     * passed in execution context.
     * 
	 * @param context the value for the Engine's Execution context.
	 * 
	 * @throws TLException
	 */
	public final void initialize(final ExecutionContext context) throws TLException {
		initialize(context, new FunctionRegistry());
	}

	/**
     * Initialize the XQuery Engine with the passed in execution context and function registry.
     * 
     * @param constExecutionContext The execution context for the engine.
     * @param functionRegistry      The function registry for the engine.
     * @throws TLException 
	 */
	public void initialize(final ExecutionContext constExecutionContext, FunctionRegistry functionRegistry) throws TLException {
		// Only checked when assertions are enabled; otherwise a null context reaches the
		// InternalExecutionContext constructor.
		assert constExecutionContext != null : "XQueryEngine::initialize(): executionContext is null.";
		m_functionRegistry = functionRegistry;
        // The internal context has to exist before the ordered steps below, because each subsystem
        // initializes against it.
        m_executionContext = new InternalExecutionContext(m_functionRegistry, constExecutionContext);
        
        // Unique ids are generated under the generated class path prefix.
        CharString location = new CharString(CLASS_PATH + "$$xq_");
        m_uniqueIdGenerator = new UniqueIdGenerator (location);

        // Memory management is set up first so that the function, parser and index registries can
        // rely on the buffer allocator when they initialize.
        initializeMemoryManagement ();
        m_functionRegistry.initialize (m_executionContext);
        m_parserRegistry = new ParserRegistry();
        m_parserRegistry.initialize(m_executionContext);
        m_indexRegistry = new IndexRegistry ();
        m_indexRegistry.initialize(m_executionContext);
	}

	/**
	 * Order matters here: hooks run while the engine is still usable, cached statements are closed
	 * before the registries and allocator they may use are released, and fields are nulled last.
	 * After this, methods that use the context or registries throw NullPointerException until
	 * initialize runs again.
	 */
	public void shutdown () {
		// Extension ShutdownHooks at system context level
		getDeploymentProperties(new ObjectDeploymentListener<ShutdownHook> () {
			@Override
			public String getPrefix() {
				// Hooks are looked up under "shutdown.", whereas startup uses
				// "component.startup.".
				return "shutdown.";
			}
			@Override
			protected void onProperty(final String key, final ShutdownHook hook) {
				try {
					// A failing hook is logged and does not stop shutdown or the remaining hooks.
					hook.beforeShutdown(XQueryEngine.this);
				} catch (TLException e) {
					Log log = getInternalContext().getLog();
					if (log.isLoggingEnabledForError()) {
						log.error("Shutdown hook [" + key + "] failed.", e);
					}
				}
			}
		});
		// Remove and close all the cached XQueries.
		flushQueryStore ();

		// No States allowed after this point
		m_functionRegistry.shutdown();
		m_functionRegistry = null;
		
		m_xqueryBufferAllocator.shutDown();
		
		m_executionContext = null;
		m_parserRegistry = null;
		m_indexRegistry = null;
		DefaultSystemContext.shutDown();

		// Clearing the flag lets startup run its hooks again after a later initialize.
		m_isStarted = false;		
	}

	/**
	 * A factory method that should be the <em>only</em> creator of transient (ad hoc)
	 * <code>XQueryExpression</code> objects.
	 * 
	 * @param queryText the XQuery text of the transient expression
	 * @return a reference to the newly created transient expression class.
	 */
	public XQueryStatement createTransientQuery(final String queryText) {
		return createTransientQuery(new CharString(queryText));
	}
	
	/**
	 * A factory method that should be the <em>only</em> creator of transient (ad hoc)
	 * <code>XQueryExpression</code> objects.
	 * 
	 * @param queryTextRef a reference to the XQuery text of the transient expression
	 * @return a reference to the newly created transient expression class.
	 */
	public XQueryStatement createTransientQuery(final CharArrayReference queryTextRef) {
		// Debugging
		Log systemLog = getSystemLog();
		if (systemLog.isLoggingEnabledForDebug()) {
			systemLog.debug("XQueryEngine: creating transient expression\n\n" + queryTextRef.toString());
		}
		// Each transient statement gets a fresh id and is not put into the query store; the caller
		// must close it.
		return new ConcreteXQueryStatement(this, m_uniqueIdGenerator.generate(), queryTextRef);
	}

	
	/**
	 * A factory method for "prepared" queries. The new statement is given a fresh unique id
	 * and the engine's query store.
	 * 
	 * @param queryString - The query String
	 * @return the newly created prepared statement
	 */
	public XQueryStatement createPreparedQuery(final CharArrayReference queryString) {
		Log systemLog = getSystemLog();
		if (systemLog.isLoggingEnabledForDebug()) {
			systemLog.debug("XQueryEngine: creating prepared expression\n\n" + queryString.toString());
		}
		// The statement receives the query store itself, so it is not added here at creation.
		return new PreparedXQueryStatement(this, m_uniqueIdGenerator.generate(), queryString, m_queryStore);
	}

	/**
	 * Looks up a prepared query in the query store.
	 * 
	 * @param id
	 * @return the cached statement, or null
	 */
	public XQueryStatement retrievePreparedQuery(final CharArrayReference id) {
		// Returns null when the id was never stored or has been evicted from the bounded store.
		return m_queryStore.get(id);
	}

	/**
	 * The new procedure is not cached here; it is cached through save or retrieveStoredQuery.
	 */
	public XQueryStatement createStoredQuery(final CharArrayReference name, final CharArrayReference body) {
		Log systemLog = getSystemLog();
		if (systemLog.isLoggingEnabledForDebug()) {
			systemLog.debug("XQueryEngine: creating stored expression\n\n" + body.toString());
		}
		return new StoredProcedure(this, name, m_uniqueIdGenerator.generate(), body);
	}
	
	public void removeStoredQueryFromCache(CharArrayReference name) throws TLException {
		// Locks the store and then calls retrieveStoredQuery, which locks the engine; save and
		// retrieveStoredQuery take the engine lock first, so the two orders differ.
		synchronized(m_queryStore) {
			// A name that is not cached is fetched and cached here just so it can be invalidated
			// and removed.
			StoredProcedure sp = (StoredProcedure) retrieveStoredQuery(name);
			
			if(sp != null) {
				// sp won't be usable even with outstanding references
				sp.invalidate();
				
				// remove from the query store
				m_queryStore.remove(name);
			}
		}
	}
	
	/**
	 * 
	 * @param name
	 * @return the stored query, retrieved and cached if it was not in the query store
	 * @throws TLException 
	 */
	synchronized public XQueryStatement retrieveStoredQuery(final CharArrayReference name) throws TLException  {
		// The cast throws ClassCastException if a prepared statement was stored under the same
		// key.
		StoredProcedure sp = (StoredProcedure)m_queryStore.get(name);
		
		// if not in the cache, create an new one and retrieve it
		if(sp == null) {
			// The name is copied for both the procedure and the key, so the caller's reference can
			// change later without affecting the cache.
			sp = new StoredProcedure(this, name.copy(true), m_uniqueIdGenerator.generate(), null);
			// When retrieve throws, nothing is cached and the exception reaches the caller.
			sp.retrieve();
			m_queryStore.add(name.copy(true), sp);
		}
		
		return (XQueryStatement)sp;
	}

	/**
	 * A factory method that should be the <em>only</em> creator of staged queries
	 * {@code XQueryExpression} objects.
	 * 
	 * @param queryTextRef a reference to the XQuery text of the transient expression
	 * @return a reference to the newly created transient expression class.
	 */
	public final StagedXQueryStatement createStagedQuery(final CharArrayReference queryTextRef) {
		// Staged queries always use XQueryVersion.DEFAULT and are not placed in the query store.
		return new StagedXQueryStatement(this, m_uniqueIdGenerator.generate(), queryTextRef, XQueryVersion.DEFAULT);
	}

	public final ExecutionContext getExecutionContext() {
		return m_executionContext;
	}

	public final InternalExecutionContext getInternalContext() {
		return m_executionContext;
	}

	public final FunctionRegistry getFunctionRegistry() {
		return m_functionRegistry;
	}

	public final ParserRegistry getParserRegistry() {
		return m_parserRegistry;
	}

	/**
	 * Returns a suitable parser for the specified content type.
	 * 
	 * @param contentType document MIME type
	 * @return a suitable parser for the specified content type
	 */
	public final ParserFactory getParserFactory(final CharArrayReference contentType) {
		assert contentType != null : "XQueryEngine::getParserFactory(): contentType is null.";
		// Assumes initialize has run; before that m_parserRegistry is null.
		return m_parserRegistry.acquire(contentType);
	}

    /**
     * Returns an unique id.
     *
	 * @return a unique id
	 */
	public final CharArrayReference getUniqueId() {
		return m_uniqueIdGenerator.generate ();
	}

    public void startup() throws TLException {
        // The flag is set before any hook runs, so a call to startup from inside a hook does not
        // run the sequence again.
        if (!m_isStarted) {
			m_isStarted = true;

			// First pass: beforeStartup is called on every startup hook before optional components
			// and collations are set up.
			getDeploymentProperties(new ObjectDeploymentListener<StartupHook>() {
				public String getPrefix() {
					return "component.startup.";
				}

				protected void onProperty(String key, StartupHook value) {
					try {
						value.beforeStartup(XQueryEngine.this);
					} catch (TLException tlException) {
						getSystemLog().error("Failed initializing " + value, tlException);
					}
				}
			});
			
			// Optional components are initialized between the two hook passes, so afterStartup
			// sees them in place.
			getDeploymentProperties(new ObjectDeploymentListener<OptionalComponent>() {
				public String getPrefix() {
					return "component.optional.";
				}

				protected void onProperty(String key, OptionalComponent value) {
					try {
						value.initialize(XQueryEngine.this);
					} catch (TLException tlException) {
						// A component that fails is logged and skipped; startup still continues.
						getSystemLog().error("Failed initializing " + value, tlException);
					}
				}
			});
			
			// Collations are registered before afterStartup, so the hooks can use them.
			registerCollations();

			// Extension StartupHooks at engine level
			getDeploymentProperties(
				new ObjectDeploymentListener<StartupHook>() {
					public String getPrefix() {
						return "component.startup.";
					}

					protected void onProperty(String key, StartupHook value) {
						try {
							value.afterStartup(XQueryEngine.this);
						} catch (TLException tlException) {
							getSystemLog().error("Failed initializing " + value, tlException);
						}
					}
				});
        }
    }
    
    /**
	 * Get the Index Registry that stores index types.
	 * 
	 * @return the Index Registry that stores all registered index types.
	 */
	public final IndexRegistry getIndexRegistry() {
		return m_indexRegistry;
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ no var bindings.
	 * 
	 * @param q the xquery
	 * @return result of the query evaluation
	 * 
	 * @throws TLException
	 */
	public final String xquery(final String q) throws TLException {
		// Goes to the Queriable overload and from there to baseUri null; the cast picks that
		// overload over the InputStream and Node forms.
		return xquery(q, (Queriable)null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ no var bindings.
	 * 
	 * @param q the xquery
	 * @param input stream set as user stream 0
	 * 
	 * @return result of the query evaluation
	 * 
	 * @throws TLException
	 */
	public final String xquery(final String q, final InputStream input) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			return xquery(statement, input);
		} finally {
			if (null != statement){
				// A transient statement is closed even when execution throws, so its resources do
				// not leak.
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ no var bindings.
	 * 
	 * @param statement A xquery statement.
	 * 
	 * @throws TLException
	 */
	public static String xquery(XQueryStatement statement) throws TLException {
		return xquery(statement, (Queriable)null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ no var bindings.
	 * 
	 * @param statement A xquery statement.
	 * @param input stream set as user stream 0
	 * 
	 * @throws TLException
	 */
	public static String xquery(XQueryStatement statement, InputStream input) throws TLException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputSequence out = null;
		
		try {
			// Construction errors are ignored because UTF-8 is always supported by the JVM, so out
			// is not null in practice.
			out = new OutputSequenceSerializer(stream, "UTF-8", false);
		} catch (UnsupportedEncodingException use) {
		}
		
		xquery(out, statement, input);
		try {
			// Decodes with the same charset used for serializing, so the bytes turn back into the
			// exact text.
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException use) {
			return null;
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/o var bindings.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery string.
	 * @param input stream set as user stream 0
	 * 
	 * @throws TLException
	 */
	public void xquery(final OutputSequence os, final String q, final InputStream input) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			xquery(os, statement, input);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ no var bindings.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param statement xquery statement.
	 * @param input stream set as user stream 0
	 * 
	 * @throws TLException
	 */
	public static void xquery(final OutputSequence os, XQueryStatement statement, InputStream input) throws TLException {
		StandaloneQueryContext qc = new StandaloneQueryContext();
		// The input becomes user stream 0; null is passed through unchanged.
		qc.setUserStream(0, input);
		statement.execute(qc, os);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/o var bindings.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery string.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q) throws TLException {
		// The cast selects the Queriable overload, which ends up with baseUri null.
		xquery(os, q, (Queriable)null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ no var bindings.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param statement xquery statement.
	 * 
	 * @throws TLException
	 */
	public static void xquery(final OutputSequence os, XQueryStatement statement) throws TLException {
		// Static overloads do not close the statement; it belongs to the caller.
		xquery(os, statement, (Queriable)null);
	}
	
	/**
	 * Xquery evaluator:- for evaluating queries w/ context queriable
	 * 
	 * @param q xquery expression.
	 * @param cqu context queriable object.
	 * 
	 * @throws TLException
	 */
	public final String xquery(final String q, Queriable cqu) throws TLException {
		return xquery(q, cqu, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context queriable.
	 * 
	 * @param statement xquery statement.
	 * @param cqu context queriable object.
	 * 
	 * @throws TLException
	 */
	public static String xquery(XQueryStatement statement, Queriable cqu) throws TLException {
		return xquery(statement, cqu, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context queriable
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery string.
	 * @param cqu context queriable object.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, Queriable cqu) throws TLException {
		// The String cast chooses the baseUri overload over the Iterator one.
		xquery(os, q, cqu, (String)null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ externals vars.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q
	 * @param cqu
	 * @param vars external variables.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, final Queriable cqu, final Iterator<ExternalVariable> vars) throws TLException {
		// This statement is closed after execution, like the string overloads that return a String.
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			statement.execute(new StandaloneQueryContext(null, cqu, vars), os);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator: for evaluating queries w/ context queriable.
	 */
	public static void xquery(final OutputSequence os, final XQueryStatement stmt, Queriable cqu)
			throws TLException {
		xquery(os, stmt, cqu, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context queriable
	 * 
	 * @param q xquery string.
	 * @param cqu context queriable object.
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public final String xquery(final String q, Queriable cqu, final String baseUri) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			return xquery(statement, cqu, baseUri);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context queriable
	 * 
	 * @param statement xquery statement.
	 * @param cqu context queriable object.
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public static String xquery(XQueryStatement statement, Queriable cqu, final String baseUri)
			throws TLException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputSequence out = null;
		
		try {
			out = new OutputSequenceSerializer(stream, "UTF-8", false);
		} catch (UnsupportedEncodingException use) {
		}
		
		// Execution errors propagate and no partial output is returned.
		statement.execute(new StandaloneQueryContext(baseUri, cqu), out);
		try {
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException use) {
			return null;
		}
	}

	/**
	 * @param query
	 * @param bindingList list of {name, type, value} triplets.
	 * @return result of the query evaluation
	 * @throws TLException 
	 */
	public String xquery(final String query, final String[]... bindingList) throws TLException {
		// A null bindingList gives an empty iterator, so the query runs with no external
		// variables.
		List<ExternalVariable> bindings = null;
		if (null != bindingList) {
			bindings = new ArrayList<ExternalVariable>();
			for (String[] b : bindingList) {
				// Each entry must be exactly {name, type, value}. Only assertions check this; a
				// shorter array throws ArrayIndexOutOfBoundsException.
				assert b.length == 3 : "Each binding should be a triple, (name,type,value).";
				bindings.add(ExternalVariableFactory.create(b[0], b[1], b[2]));
			}
		}
		// Iterator overload: output is serialized to a UTF-8 string with no context item.
		return xquery(query, null != bindings ? bindings.iterator() : NullIterator.getInstance());
	}

	/**
	 * @param os
	 * @param q
	 * @param bindingList list of {name, type, value} triplets.
	 * @throws TLException
	 */
	public void xquery(final OutputSequence os, final String q, final String[]... bindingList)
			throws TLException {
		List<ExternalVariable> bindings = null;
		if (null != bindingList) {
			bindings = new ArrayList<ExternalVariable>();
			for (String[] b : bindingList) {
				assert b.length == 3 : "Each binding should be a triple, (name,type,value).";
				bindings.add(ExternalVariableFactory.create(b[0], b[1], b[2]));
			}
		}
		// Null context queriable with the built bindings.
		xquery(os, q, null, null != bindings ? bindings.iterator() : NullIterator.getInstance());
	}

	/**
	 * @param query
	 * @param bindings variable bindings Iterator of {@link ExternalVariable}.
	 * @return result of the query evaluation
	 * @throws TLException
	 */
	public String xquery(final String query, final Iterator<ExternalVariable> bindings)
			throws TLException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputSequence out = null;
		
		try {
			out = new OutputSequenceSerializer(stream, "UTF-8", false);
		} catch (UnsupportedEncodingException use) {
		}
		
		xquery(out, query, null, bindings);
		try {
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException use) {
			return null;
		}
	}

	/**
	 * XQuery evaluator:- for evaluating queries w/ context queriable
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery string.
	 * @param cqu context queriable object.
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, final Queriable cqu, final String baseUri) throws TLException {
		// Closed after execution, like the String-returning forms.
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			statement.execute(new StandaloneQueryContext(baseUri, cqu), os);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * XQuery evaluator:- for evaluating queries w/ context queriable
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery string.
	 * @param cqu context queriable object.
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final CharArrayReference q, final Queriable cqu, final CharArrayReference baseUri) throws TLException {
		// The query text is not copied; the caller's CharArrayReference is handed to the
		// statement.
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(q);
			statement.execute(new StandaloneQueryContext(baseUri, cqu), os);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * XQuery evaluator: for evaluating queries w/ context queriable and base URI.
	 * 
	 */
	public static void xquery(final OutputSequence os, final XQueryStatement stmt, Queriable cqu, final String baseUri) throws TLException {
		stmt.execute(new StandaloneQueryContext(baseUri, cqu), os);
	}

	public final String xquery(final String q, final Node[] node) throws TLException {
		return xquery(q, node, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param statement xquery statement.
	 * @param node array of DOM nodes
	 * 
	 * @throws TLException
	 */
	public static String xquery(final XQueryStatement statement, final Node[] node) throws TLException {
		return xquery(statement, node, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery expression.
	 * @param node array of DOM nodes
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, final Node[] node) throws TLException {
		xquery(os, q, node, null);
	}

	/**
	 * XQueryEngine evaluator:- for evaluating queries w/ context node.
	 * 
	 */
	public static void xquery(final OutputSequence os, final XQueryStatement statement,
			final Node[] node) throws TLException {
		xquery(os, statement, node, null);
	}

	/**
	 * XQueryEngine evaluator:- for evaluating queries w/ context node.
	 */
	public final String xquery(final String q, final Node[] node, final String baseUri) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			return xquery(statement, node, baseUri);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param statement xquery statement.
	 * @param node array of DOM nodes
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public static String xquery(final XQueryStatement statement, final Node[] node,
			final String baseUri) throws TLException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputSequence out = null;
		
		try {
			out = new OutputSequenceSerializer(stream, "UTF-8", false);
		} catch (UnsupportedEncodingException use) {
		}

		// The node array is wrapped as the context queriable.
		statement.execute(new StandaloneQueryContext(baseUri, new DOMQueriable(node)), out);

		try {
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException use) {
			return null;
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery expression.
	 * @param node array of DOM nodes
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, final Node[] node, final String baseUri) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			statement.execute(new StandaloneQueryContext(baseUri, new DOMQueriable(node)), os);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context nodes and base URI.
	 * 
	 */
	public static void xquery(final OutputSequence os, final XQueryStatement stmt,
			final Node[] node, final String baseUri) throws TLException {
		stmt.execute(new StandaloneQueryContext(baseUri, new DOMQueriable(node)), os);
	}

	public final String xquery(final String q, final Node node) throws TLException {
		return xquery(q, node, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param statement xquery statement.
	 * @param node DOM node
	 * 
	 * @throws TLException
	 */
	public static String xquery(final XQueryStatement statement, final Node node) throws TLException {
		return xquery(statement, node, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery expression.
	 * @param node DOM node
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, final Node node) throws TLException {
		xquery(os, q, node, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 */
	public static void xquery(final OutputSequence os, final XQueryStatement statement,
			final Node node) throws TLException {
		xquery(os, statement, node, null);
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node and base URI.
	 * 
	 * @param q xquery expression.
	 * @param node DOM node
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public final String xquery(final String q, final Node node, final String baseUri) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			return xquery(statement, node, baseUri);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * Xquery evaluator:- for evaluating queries w/ context node.
	 * 
	 * @param statement xquery statement.
	 * @param node DOM node
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public static String xquery(final XQueryStatement statement, final Node node,
			final String baseUri) throws TLException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputSequence out = null;
		
		try{
			out = new OutputSequenceSerializer(stream, "UTF-8", false);
		} catch (UnsupportedEncodingException use) {
		}
		
		statement.execute(new StandaloneQueryContext(baseUri, new DOMQueriable(node)), out);
		
		try {
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException use) {
			return null;
		}
	}

	/**
	 * XQuery evaluator:- for evaluating queries w/ context node and base URI.
	 * 
	 * @param os output sequence receiving the query result.
	 * @param q xquery expression.
	 * @param node DOM node
	 * @param baseUri string.
	 * 
	 * @throws TLException
	 */
	public final void xquery(final OutputSequence os, final String q, final Node node, final String baseUri) throws TLException {
		XQueryStatement statement = null;
		try{
			statement = createTransientQuery(new CharString(q));
			// Like the other OutputSequence overloads taking a string, this one closes its
			// transient statement.
			statement.execute(new StandaloneQueryContext(baseUri, new DOMQueriable(node)), os);
		} finally {
			if (null != statement){
				statement.close();
			}
		}
	}

	/**
	 * XQueryEngine evaluator:- for evaluating queries w/ the given node and baseUri.
	 * 
	 */
	public static void xquery(final OutputSequence os, final XQueryStatement statement,
			final Node node, final String baseUri) throws TLException {
		statement.execute(new StandaloneQueryContext(baseUri, new DOMQueriable(node)), os);
	}

	/**
	 * given an id of prepared/stored query EXTRACTS uniqueId from it.
	 * 
	 * @param id
	 * @return the part after the last '/', or the whole id if there is none
	 */
	public final static CharArrayReference extractUniqueId(final CharArrayReference id) {
		// Scans from the end, so only the last '/' counts. For example, "a/b/c" gives "c", and
		// "a/" gives an empty reference.
		final int len = id.length();
		for (int i = len - 1; i >= 0; --i) {
			if (id.charAt(i) == '/')
				return id.getSubSequence(i + 1, len);
		}
		// With no '/' the same reference is returned, not a copy.
		return id;
	}

	private Log getSystemLog() {
		return m_executionContext.getLog();
	}

	private void flushQueryStore() {
		// A close failure is swallowed so that one bad statement does not stop the flush or
		// shutdown.
		if (m_queryStore != null) {
			synchronized (m_queryStore) {
				for (Iterator<XQueryStatement> i = m_queryStore.iterator(); i.hasNext();) {
					XQueryStatement expr = i.next();
					// Removed before close, so the entry leaves the store even if close throws.
					i.remove();
					try {
						expr.close();
					} catch (TLException tlException) {
					}
				}
			}
		}
	}
    
    private void initializeMemoryManagement ()
    {
    	assert this.m_executionContext != null : "XQueryEngine::initializeMemoryManagement(): m_executionContext is null.";
		this.m_executionContext.getLog ().info ("Initializing Memory Management Sub-System.");
        // The allocator is a shared singleton, so shutdown of this engine shuts it down for every
        // user.
        m_xqueryBufferAllocator = BufferManager.getInstance ();
        m_xqueryBufferAllocator.initialize(this.m_executionContext);
    }

 	private static void registerCollations() {
		// The codepoint collation is always registered first; a deployment collation registered
		// after it may affect lookups, depending on how Collation.register handles duplicates.
		Collation.register(CodepointCollation.getInstance());

		getDeploymentProperties(
			new SingletonDeploymentListener<Collation>() {
				public String getPrefix() {
					return "collation.";
				}

				protected void onProperty(String key, Collation value) {
					Collation.register(value);
				}
			});
	}

    private final static Properties DEPLOYMENT_PROPERTIES = new Properties();

	static {
		try {
			// Every deployment.properties on the class path is loaded into a single Properties
			// object; when resources share a key, the one loaded later wins.
			Enumeration<URL> properties = XQueryEngine.class.getClassLoader().getResources("com/drabenix/xquery/deployment.properties");
			while (properties.hasMoreElements()) {
				InputStream inputStream = null;
				URL resource = properties.nextElement();

				try {
					// The assignment inside the call lets finally close the stream whenever it was
					// opened.
					DEPLOYMENT_PROPERTIES.load(inputStream = resource.openConnection().getInputStream());
				} finally {

					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
		} catch (Throwable exception) {
			exception.printStackTrace();
			// Any failure here makes class initialization fail, so the engine class cannot be used
			// at all.
			throw new RuntimeException("Initialization failure.", exception);
		}
	}
}
