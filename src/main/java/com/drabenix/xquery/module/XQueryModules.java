package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.OptionalComponent;
import com.drabenix.xquery.functions.EvaluateFunction;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.java.IteratorInputSequence;
import com.drabenix.xquery.module.userdefined.PersistedModuleReference;
import com.drabenix.xquery.module.userdefined.UserDefinedModule;
import com.drabenix.xquery.module.userdefined.UserDefinedModuleParser;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XQueryModules is the registry of modules available during compilation, keyed by their
 * target namespace.  Modules are registered from the deployment properties and, when the
 * module collection exists, from persisted module descriptions.
 */
public final class XQueryModules implements OptionalComponent
{
    // used to indicate if this has been instantiated.
    private static boolean m_initialized = false;
    // a simple boolean to indicate if the modules are persisted and thus will need to read a description to compile.
    private static boolean m_supportsPersistingModules;
    // the context used to prepare and execute the module definition loading
    private static StandaloneQueryContext m_preparedQueryContext;
    
    // constants used in processing this arena
    private static final String XSSTRING_TYPE = "xs:string";
    private static final CharArrayReference MODULES_COLLECTION = new CharString("xquery://modules");
    private static final CharArrayReference SELECT_NAMESPACES_OF_REGISTERED_MODULES = new CharString("data(collection( 'xquery://modules' )/functions/@namespace)");
    private static final CharArrayReference LOAD_MODULE_DESCRIPTOR_FILE = new CharString("declare variable $uri as xs:string external;\n for $i in collection('xquery://modules')\n where $i/functions/@namespace = $uri\n return $i");

    private static XQueryModules INSTANCE;
    
    /**
     * List of modules that are available for use during compilation.
     */
    private static final Map<CharSequence, XQueryModule> MODULE_MAP;

    /**
     * when the compiler needs to access a persisted module not already registered in the arena, it uses this statement to access the module's definition.
     */
    private static XQueryStatement LOAD_MODULE_DESCRIPTOR_DOCUMENT;

    private static String URI;

    static {
        // The map is synchronized because static registration and lookup can happen from different
        // threads.
        MODULE_MAP = Collections.synchronizedMap(new HashMap<CharSequence, XQueryModule>());
        
        // Every deployment property whose key starts with "module." names a module class to
        // register when this class is first loaded.
        for(Map.Entry entry: XQueryEngine.getDeploymentProperties().entrySet()){
            String key = (String) entry.getKey();
            if(key.startsWith("module.")){
                register((String) entry.getValue());
            }
        }
        URI = "uri"; 
    }

    
    public void initialize(XQueryEngine xqEngine) throws TLException {
        // Only the first call builds the registry instance; later calls, even with another engine,
        // are ignored.
        if(!m_initialized){
            m_initialized = true;
            INSTANCE = new XQueryModules(xqEngine);
        }
    }
    
    public static XQueryModule getModule(CharArrayReference moduleNamespace) {
        return MODULE_MAP.get(moduleNamespace);
    }
    
    /**
     * Returns the registered XQueryModule for the given targetNamespace.  This should be called prior to any loading of the module and is up to the caller to do that.
     * @param namespace the target namespace of the module
     * @return the registered module or null if none is registered.
     */
	public static XQueryModule getModule(String namespace) {
		// The map keys are Strings, so this lookup matches registered modules; the
		// CharArrayReference overload finds an entry only if that key equals a String key.
		return MODULE_MAP.get(namespace);
	}
	
	/**
	 * Adds the given module to this model.
	 * @param xqm module to add.
	 */
	public static void register(XQueryModule xqm) {
		// The namespace is stored as a String so that lookups by String find it.
		MODULE_MAP.put(xqm.getTargetNamespace().toString(), xqm);
	}

	/**
	 * Deregisters the given Module from this system.
	 * @param xqm module to remove from the system.
	 */
    public static void deregister(XQueryModule xqm) {
        // Removal uses the namespace object itself rather than its String form, so it only removes
        // the entry when that object equals the stored String key.
        MODULE_MAP.remove(xqm.getTargetNamespace());
    }
    
    public static Iterator<XQueryModule> getIterator(){
        return MODULE_MAP.values().iterator();
    }

    /**
     * List all the visible modules registered in the system.
     * 
     * @return Sequence with namespace of each module in system.
     */
    public static InputSequence listModules() {    
        // This iterator skips invisible modules and looks one element ahead, holding the next
        // visible module in m_cached between hasNext and next.
        Iterator<Object> moduleNames = new Iterator<>(){
            final Iterator<XQueryModule> m_iterator = MODULE_MAP.values().iterator();
            XQueryModule m_cached = null;
            public final void remove()
            {
                // remove() acts on the underlying iterator, which may already have moved past the
                // element last returned because of the look-ahead.
                m_iterator.remove();
            }
            public final boolean hasNext() throws TLRuntimeException
            {
                if(m_cached == null){
                    m_cached = (m_iterator.hasNext() ? m_iterator.next() : null);
                    try{
                        while( (m_cached!=null) && !m_cached.isVisible() ){
                            m_cached = (m_iterator.hasNext() ? m_iterator.next() : null);
                        }
                    }catch(TLException e){
                        throw new TLRuntimeException(e);
                    }
                }
                return (m_cached!=null);
            }
            public final Object next() throws TLRuntimeException
            {
                if(m_cached == null){
                    // Calling next without hasNext throws when the map is exhausted, but may
                    // return null if only invisible modules remain.
                    m_cached = m_iterator.next();
                    try{
                        while( (m_cached!=null) && !m_cached.isVisible() ){
                            m_cached = (m_iterator.hasNext() ? m_iterator.next() : null);
                        }
                    }catch(TLException e){
                        throw new TLRuntimeException(e);
                    }
                }
                XQueryModule t = m_cached;
                m_cached=null;
                // The sequence yields each visible module's namespace as a string.
                return (t != null) ? t.getTargetNamespace().toString() : null;
            }
        };
        return new IteratorInputSequence( DefaultSystemContext.getInstance(), moduleNames, TypedValueFactory.typedValueFor(48), false );
    }
    
	/**
	 * Registers the module class of the given name using its static <tt>getInstance()</tt> method.
	 * @param module the class name of the module
	 * @return true if the module was registered.
	 */
	public static boolean register(String module)
	{
		Log log;
		Class driverClass=null;
		
		// This can run from the static initializer, before a system log may exist.
		log = DefaultSystemContext.getInstance().getSystemLog();
		
		// fall back to a null Log when no system log is available
		if(log == null){
		    log = NullLog.getInstance();
		}
        try{
            driverClass = Class.forName(module);
        }catch(ClassNotFoundException e){
            if(log.isLoggingEnabledForFatal()){
                log.fatal("Module ["+module+"] class could not be found.",e);
            }
        }

        if(driverClass != null){
            try{
                // The module class must expose a public static no-argument getInstance; the
                // argument passed to invoke is ignored for a static method.
                XQueryModule instance = (XQueryModule)driverClass.getMethod("getInstance").invoke(driverClass);
                
                register(instance);
                if(log.isLoggingEnabledForInfo()){
                    log.info("Module ["+module+"] registered under ["+instance.getTargetNamespace()+"].");
                }
                
                return true;
            }catch(NoSuchMethodException e){
                if(log.isLoggingEnabledForFatal()){
                    log.fatal("Module ["+module+"] does not expose 'public static <Module> getInstance();'.",e);
                }
            }catch(InvocationTargetException e){
                if(log.isLoggingEnabledForFatal()){
                    log.fatal("Call to getInstance() raised exception for ["+module+"].",e);
                }
            }catch(IllegalAccessException e){
                if(log.isLoggingEnabledForFatal()){
                    log.fatal("getInstance() method must be public ["+module+"].",e);
                }
            }
        }
		// Every failure is logged and reported as false, so a bad module entry does not stop class
		// initialization.
		return false;
	}
	
	public static XQueryModules getInstance()
	{
	    return INSTANCE;
	}
	
    /**
     * De-registers the module using a call to <i>Module</i><tt>.getInstance()</tt>
     * @param module the class name of the module
     * @return true if the module was deregistered.
     */
    public static boolean deregister(String module) {
        XQueryModule instance;
        Class driverClass=null;

        try{
            driverClass = Class.forName(module);
        }catch(ClassNotFoundException e){
        }

        if(driverClass != null){
            try{
                instance = (XQueryModule)driverClass.getMethod("getInstance").invoke(driverClass);
                deregister(instance);
                return true;
            }catch(NoSuchMethodException |
                   InvocationTargetException |
                   IllegalAccessException e){
            }
        }
        return false;        
    }
    
    public XQueryModules()
    {
    }
	   
    /**
     * Creates the registry instance, loading the persisted modules if supported.
     */
	private XQueryModules(XQueryEngine system) throws TLException
	{
        // so what to do is check to see if the collection is there, is so, then there are persisted
        // modules to examine.  If not, then this feature is not available and nothing needs to be done.
        if(isPersistingModulesSupported(system)){
            m_supportsPersistingModules = true;
            DefaultSystemContext context = new DefaultSystemContext( system.getExecutionContext() );
            ProxiedIOSequence moduleIDs = (ProxiedIOSequence) EvaluateFunction.evaluateContentSequence(system, SELECT_NAMESPACES_OF_REGISTERED_MODULES);
            String moduleID;
            // Each namespace listed in the modules collection is registered as a lazy reference,
            // replacing any module already registered under the same namespace.
            while(moduleIDs.next()){
                TypedValue typedValue = moduleIDs.getTypedValue();
                moduleID = typedValue.asString();
                // Null namespace values are skipped, so they never become map keys.
                if(moduleID!=null){
                    CharString moduleNamespace = new CharString(moduleID);
                    MODULE_MAP.put(typedValue.asString(),
                            new PersistedModuleReference(context,moduleNamespace));
                }
            }
            // The sequence is ended before the lookup query is prepared, releasing the collection
            // scan.
            moduleIDs.end();
            m_preparedQueryContext = new StandaloneQueryContext();
            // The lookup query is prepared once and reused by every loadPersistedModule call, each
            // of which rebinds $uri.
            LOAD_MODULE_DESCRIPTOR_DOCUMENT = system.createPreparedQuery(LOAD_MODULE_DESCRIPTOR_FILE);
            LOAD_MODULE_DESCRIPTOR_DOCUMENT.prepare(m_preparedQueryContext);
        } else {
            m_supportsPersistingModules = false;
        }
	}
	
	public static boolean isInitialized(){
	    return m_initialized;
	}
	
	/**
	 * Loads the persisted module definition for the given namespace.
	 * @param moduleID the module namespace to search the system for.
	 * @return the loaded module or null if persisting modules is not supported.
	 */
	public static synchronized UserDefinedModule loadPersistedModule(CharArrayReference moduleID, QueryRuntime runtime) throws TLException {
	    UserDefinedModule module=null;
	    
	    if( m_supportsPersistingModules ){
	        // The namespace is bound to $uri as xs:string before every evaluation; calls sharing
	        // this static context are serialized so they do not overwrite each other's binding.
	        m_preparedQueryContext.bind(URI,XSSTRING_TYPE,moduleID);
	        ProxiedIOSequence results = (ProxiedIOSequence) EvaluateFunction.evaluate(runtime, m_preparedQueryContext, LOAD_MODULE_DESCRIPTOR_DOCUMENT);
	        // A module object is returned even when no matching description exists; in that case
	        // the parser reads an empty result.
	        module = new UserDefinedModule(moduleID);
	        InputUtility.read(results, new UserDefinedModuleParser(runtime, module, runtime.getXQueryEngine(), moduleID));
	    }
	    
	    return module;
	}
	
	public static boolean isPersistanceSupported(){
	    return m_supportsPersistingModules;
	}

    private static boolean isPersistingModulesSupported(XQueryEngine system) {
        boolean isPersisting;
        ExecutionContext context = system.getExecutionContext();
        DefaultSystemContext systemCondition = DefaultSystemContext.getInstance();

        try{
            // Persisting is only supported when the modules URI resolves to a collection; any
            // error while checking counts as unsupported.
            isPersisting = context.getQueriable(systemCondition, MODULES_COLLECTION).isCollection(systemCondition);
        }catch(TLException tlex){
            isPersisting = false;
        }
            
        return isPersisting;
    }
    
    /**
     * Class representation of this
     */
    public final static ClassInfo CLASS;

    /**
     * Static reference to the {@link XQueryModules#getModule(String)} method.
     */
    public final static MethodInfo GET_MODULE;
    
    
    static{
        CLASS= new ClassInfo(XQueryModules.class); 
        // GET_MODULE describes the String overload, which matches the String keys of the map.
        GET_MODULE = new MethodInfo(CLASS, "getModule",String.class,XQueryModule.class);
    }
}
