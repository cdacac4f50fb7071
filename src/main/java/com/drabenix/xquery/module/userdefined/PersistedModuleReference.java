/*
 * Stands in for a persisted user-defined module and loads the real UserDefinedModule only when an
 * accessor needs its contents. Module-listener callbacks pass through the inherited wrapper,
 * either to a ModuleRenderer or to nothing, and beginModule also records the namespace. Most
 * accessors first call ensureModuleLoaded, which asks XQueryModules for the persisted module by
 * that namespace, caches it in m_backingModule, and then delegates to it. getTargetNamespace,
 * getTypeOfModule, getXQueryDefinition and getLastCompiledTime answer without loading.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Filter;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.module.XQueryModules;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class extends ModuleListenerWrapper so that the ModuleListener methods
 * can be used as pass through methods.
 * <P>
 * The object has no state for the actual contents of the module, and simply provides
 * hooks to load the persisted module on demand.
 * <P>
 * The fact that the module is a reference can be ignored when the contents of the
 * module are queried because ensureModuleLoaded will load the contents when any
 * of the module's accessors are called.
 * 
 */
public class PersistedModuleReference extends ModuleListenerWrapper implements XQueryModule,
                                                                     CompiledModule
{
    /**
     * Key used to load the persisted module; set by the namespace constructor or by beginModule.
     */
    private CharArrayReference m_namespace;
    /**
     * Runtime used for lazy loading by every accessor except list, which loads with its own
     * argument.
     */
    private QueryRuntime       m_queryRuntime;
    /**
     * Loaded module, null until ensureModuleLoaded first succeeds; once set it is never replaced.
     */
    private UserDefinedModule  m_backingModule;
    
    
    /**
     * Constructor.  
     */
    public PersistedModuleReference( QueryRuntime queryRuntime, ModuleRenderer moduleRenderer )
    {
        // Callbacks go to the renderer, but the namespace stays null until beginModule supplies
        // it, so a load before that would pass a null namespace to the loader.
        super( moduleRenderer );
        m_queryRuntime = queryRuntime;
    }

    /**
     * Constructor.  
     */
    public PersistedModuleReference( QueryRuntime queryRuntime, CharArrayReference namespace  )
    {
        // No listener is wrapped, so the inherited callbacks forward nothing; beginModule still
        // records its namespace.
        super( null );
        m_queryRuntime = queryRuntime;
        m_namespace = namespace;
    }

    
    public void beginModule( CharArrayReference namespace, CharArrayReference xqueryDefinition, 
                             StaticContext context  ) throws TLException
    {
        super.beginModule( namespace, xqueryDefinition, context );
        // Recorded after forwarding, so the namespace is kept only if the wrapped listener did not
        // throw.
        m_namespace = namespace;
    }
    
    
    /**
     * Returns null if the contents of the module have not yet been loaded
     */
    public CharArrayReference getXQueryDefinition()
    {
        // Does not call ensureModuleLoaded, so this stays null until some other accessor has
        // loaded the module.
        if( m_backingModule != null )
            return m_backingModule.getXQueryDefinition();
        else
            return null;
    }

    public CharArrayReference getTargetNamespace() 
    {
        return m_namespace;
    }
    
    public CharArrayReference getDescription() throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getDescription();
    }

    public FunctionDescriptor getFunction( CharArrayReference name ) throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getFunction( name );
    }
    
    public Variable getVariable( CharArrayReference name ) throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getVariable( name );
    }
    
    public Collection<FunctionDescriptor> getFunctions() throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getFunctions();
    }

    public Collection<Variable> getVariables() throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getVariables();
    }
    
    public Iterator<XQueryModule> getModules( Filter<XQueryModule> filter) throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getModules( filter );
    }

    public Iterator<XQueryModule> getModules() throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getModules();
    }

    public void verifyAccessRights( QueryRuntime queryRuntime ) throws TLException
    {
        // Loading uses the stored runtime, while the access check is made against the caller's
        // runtime.
        ensureModuleLoaded( m_queryRuntime );
        m_backingModule.verifyAccessRights( queryRuntime );
    }

    public boolean isVisible() throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.isVisible();
    }

    public Type getTypeOfModule()
    {
        return Type.USER_DEFINED_MODULE_TYPE;
    }
    
    public Object getInstanceOfBackingGeneratedClass() throws TLException
    {
        ensureModuleLoaded( m_queryRuntime );
        return m_backingModule.getInstanceOfBackingGeneratedClass();
    }

    public void list( QueryRuntime queryRuntime, OutputSequence output ) throws TLException
    {
        // Loads with the caller's runtime; if the module is already cached, that runtime has no
        // effect on loading.
        ensureModuleLoaded( queryRuntime );
        m_backingModule.list( queryRuntime, output );
    }

    public long getLastCompiledTime()
    {
        // Also does not load, and returns 0 before loading, whereas the base wrapper returns -1
        // when nothing is wrapped.
        if( m_backingModule != null )
            return m_backingModule.getLastCompiledTime();
        return 0;
    }

    
    /**
     * Synchronized so concurrent first calls run the null check and load one at a time and only
     * one load happens; if the loader throws, the field stays null and the next call retries.
     */
    synchronized private void ensureModuleLoaded( QueryRuntime queryRuntime ) throws TLException
    {
        if( m_backingModule == null )
            m_backingModule = XQueryModules.loadPersistedModule( m_namespace, queryRuntime );
    }
}
