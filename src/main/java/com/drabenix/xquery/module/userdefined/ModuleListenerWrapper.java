package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * This class wraps the ModuleListener interface so that all of the methods
 * can be used as pass through methods.
 * 
 */
public class ModuleListenerWrapper implements ModuleListener
{
    /**
     * The delegate may be null; every callback then does nothing and getLastCompiledTime reports
     * -1, so a wrapper built with null acts as a listener that ignores all events.
     */
    private ModuleListener m_wrappedModuleListener;
    
    
    /**
     * Constructor.  
     */
    public ModuleListenerWrapper( ModuleListener wrappedModuleListener )
    {
        // Held as given and never replaced, so the choice of delegate is fixed for the life of
        // this wrapper.
        m_wrappedModuleListener = wrappedModuleListener;
    }

       
    /**
     * Callback run at the beginning (before onFunctionDefinition) of a module.
     *
     *
     * @param namespace CharArrayReference
     * @param xqueryDefinition CharArrayReference
     * @param context The StaticContext that this module will derive its binding 
     *  environment from.
     * @throws TLException
     */
    public void beginModule( CharArrayReference namespace, CharArrayReference xqueryDefinition, StaticContext context )
                                        throws TLException
    {
        // Each pass-through checks for null on every call rather than once at construction,
        // because subclasses may be built with a null delegate.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.beginModule( namespace, xqueryDefinition, context );
    }
    
    /**
     * Callback run at the end of a module.
     *
     * @throws TLException
     */
    public void endModule() throws TLException
    {
        // No state is kept here; begin and end pairing is left entirely to the delegate.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.endModule();
    }    

    /**
     * Callback used to notify the listeners of the QueryEnvironment that should
     * be associated with this module for optional persistence.  
     *
     * @param environment QueryEnvironment
     * @throws TLException
     */
    public void onQueryEnvironment( QueryEnvironment environment ) throws TLException
    {
        // The environment is forwarded unchanged; whether it is persisted is up to the delegate.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.onQueryEnvironment( environment );
    }
    
    /**
     * Callback used to notify the listeners of the bytes that make up the generated 
     * class for this module.
     *
     * @param className CharArrayReference
     * @param bytes byte[]
     * @throws TLException
     */
    public void onGeneratedCode( CharArrayReference className, byte[] bytes ) 
                                throws TLException
    {
        // The byte array is passed by reference, so a delegate that keeps it sees any later change
        // the caller makes to it.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.onGeneratedCode( className, bytes );
    }

    
    /**
     * Callback used to notify the listeners of a function definition in order
     * to populate a descriptor for the module.
     * 
     * @param name fully-qualified name CharArrayReference
     * @param description javadoc description CharArrayReference
     * @param expression evaluatable XQuery expression
     * @param implementation possibly null fully-qualified java class name
     * @param returnType SequenceType for the return value (cannot be null)
     * @param argumentTypes the types of the arguments (cannot be null)
     * @param isRecursive Indicates if the function might be recursive
     * @throws TLException
     */
    public void onFunctionDefinition( 
            CharArrayReference name,
            CharArrayReference description,
            CharArrayReference expression,
            CharArrayReference implementation,
            SequenceType       returnType,
            SequenceType[]     argumentTypes, 
            boolean            isRecursive ) throws TLException
    {
        // All seven arguments are forwarded in declared order; null description or implementation
        // values reach the delegate as they are.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.onFunctionDefinition( name, description, expression, implementation, returnType, argumentTypes, isRecursive );
    }

    
    /**
     * Callback used to notify the listeners of a variable definition in order
     * to populate a descriptor for the module.
     *
     * @param name fully-qualified variable name CharArrayReference
     * @param description javadoc description CharArrayReference
     * @param expression evaluatable XQuery expression
     * @param implementation fully-qualified java class name which
     * implements the XQuery expression
     * @param valueType sequence type (cannot be null)
     * @throws TLException
     */
    public void onVariableDefinition( 
            CharArrayReference name,
            CharArrayReference description,
            CharArrayReference expression,
            CharArrayReference implementation,
            SequenceType       valueType   ) throws TLException
    {
        // Same pass-through rule as function definitions, with no checks on the arguments.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.onVariableDefinition( name, description, expression, implementation, valueType );
    }
    
    /**
     * Callback used to notify the listeners of the last compile time of the module.
     * 
     * @param time
     * @throws TLException
     */
    public void setLastCompiledTime( long time ) throws TLException
    {
        // With no delegate the time is dropped, and a later getLastCompiledTime returns -1 rather
        // than this value.
        if( m_wrappedModuleListener != null )
            m_wrappedModuleListener.setLastCompiledTime( time );
    }
    
    /**
     * Returns the last compiled time for the module, or -1 if nothing is wrapped.
     * 
     * @return long
     */
    public long getLastCompiledTime()
    {
        // -1 marks "nothing wrapped", which lets callers tell it apart from a real compile time.
        if( m_wrappedModuleListener != null )
            return m_wrappedModuleListener.getLastCompiledTime();
        else
            return -1;
    }
}
