package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Filter;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.functions.FunctionDescriptor;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A module implementation for built-in modules. A built-in module is a module
 * whose functions are implemented in Java code.
 */
public abstract class BuiltInModule
    implements XQueryModule {

    //_________________________________________________________________________
    //
    // Member Data
    //_________________________________________________________________________

    /** Target namespace of this module. */
    protected CharArrayReference  m_targetNamespace;

    /** Map of functions provided by this module implementation. */
    private Map<CharArrayReference,FunctionDescriptor> m_functions;

    /** Map of variables provided by this module implementation. */
    private Map<CharArrayReference,Variable>           m_variables;

    /** Module description. */
    private CharArrayReference  m_description;

    /** Context factories keyed by function name. */
    private Map<QName, ContextFactory> m_beginFactories;

    /** Default cached factory. */
    protected static final ContextFactory QUERY_RUNTIME_FACTORY = new ContextFactory() {
            // The default factory makes the query runtime itself the function context; the uri is
            // not used.
            public Object create(QueryRuntime runtime, String uri) {
                return runtime;
            }
        };

    //_________________________________________________________________________
    //
    // Member Data
    //_________________________________________________________________________

    /** Class information. */
    public static final ClassInfo CLASS = new ClassInfo(BuiltInModule.class);

    /** Begin method. */
    public static final MethodInfo BEGIN = new MethodInfo(CLASS, "begin",
			                            new Class[] {
                                            QueryRuntime.class,
                                            String.class,
                                            int.class
                                        },
                                        Object.class);

    /** End method. */
    public static final MethodInfo END = new MethodInfo(CLASS, "end",
                                               Object.class, void.class);

    //_________________________________________________________________________
    //
    // Favorite Methods
    //_________________________________________________________________________

    /**
     * Protected constructor for this class.
     *
     * @param namespace The targetnamespace of this module.
     */
    protected BuiltInModule(String namespace, InputStream inputStream) {
        this(new CharString(namespace), inputStream);
    }

    /**
     * Protected constructor for this class.
     *
     * @param namespace The targetnamespace of this module.
     */
    protected BuiltInModule(CharArrayReference namespace, InputStream inputStream) {
        // The namespace must be set before initialize, because functions registered through this
        // module are named with and checked against getTargetNamespace.
        m_targetNamespace = namespace;
        // The description starts as the null reference object rather than null; setDescription may
        // replace it later.
        m_description = CharArrayReference.NULL_REFERENCE;
        initialize(inputStream);
    }

    /**
     * Protected constructor for this class.
     */
    protected BuiltInModule() {
        // This constructor leaves the namespace and description null; the maps are created here,
        // whereas the other constructors leave them null until the first registration.
        m_functions = new HashMap<CharArrayReference, FunctionDescriptor>();
        m_variables = new HashMap<CharArrayReference, Variable>();
    }

    // For class XQueryModule

    public final CharArrayReference getTargetNamespace() {
        return m_targetNamespace;
    }

    public CharArrayReference getDescription() {
        return m_description;
    }

    /**
     * Returns the function associated with this module with a given local name.
     *
     * @param localName The name of the function.
     * @return The function descriptor or null if the function does not exist in
     *         this module.
     */
    public final FunctionDescriptor getFunction(CharArrayReference localName) {
        // The map may still be null when nothing has been registered, so a missing map reads as an
        // unknown name.
        return m_functions != null ? m_functions.get(localName) : null;
    }

    /**
     * Returns the variable associated with this module with a given local name.
     *
     * @param localName The name of the variable.
     * @return The variable or null if the variable does not exist in this module.
     */
    public final Variable getVariable(CharArrayReference localName) {
        return m_variables != null ? m_variables.get(localName) : null;
    }

    /**
     * Returns an iterator over the modules imported by this module
     * implementation. A built-in module imports none.
     *
     * @param filter A filter.
     * @return An iterator over the imported modules.
     */
    public Iterator<XQueryModule> getModules(Filter<XQueryModule> filter) throws TLException {
        return NullIterator.getInstance();
    }

    public Iterator<XQueryModule> getModules() throws TLException {
        return NullIterator.getInstance();
    }

    /**
     * By default, this method does nothing.  This should be overridden
     * to allow control over access to the methods.  However, if access
     * is not a problem, then this does not need to be overridden.
     *
     * @throws TLException if the entity to run is not allowed
     * by the runtime.
     */
    public void verifyAccessRights(QueryRuntime runtime) throws TLException {}

    /**
     * The module is visible by default.  This can be overridden to
     * make the module invisible to queries.
     */
    public boolean isVisible() {
        return true;
    }

    public final Collection<FunctionDescriptor> getFunctions() {
        // Returns the live values view of the map, so functions registered later appear in it;
        // with no map an immutable empty list is returned.
        if (m_functions != null) {
            return m_functions.values();
        }
        else {
            return Collections.emptyList();
        }
    }

    public final Collection<Variable> getVariables() {
        if (m_variables != null) {
            return m_variables.values();
        }
        else {
            return Collections.emptyList();
        }
    }

    public XQueryModule.Type getTypeOfModule() {
        return XQueryModule.Type.BUILT_IN_MODULE_TYPE;
    }

    /**
     * Registers this function implementation.
     *
     * @param descriptor the function descriptor to register.
     */
    public final void register(FunctionDescriptor descriptor) {
        if (m_functions == null) {
            m_functions = new HashMap<CharArrayReference, FunctionDescriptor>();
        }
        // Both checks run only with assertions enabled; without them a second descriptor with the
        // same local name silently replaces the first.
        assert descriptor.getName().getNamespaceURI().equals(getTargetNamespace()) :
                "BuiltInModule::register(): module namespace and function namespace inconsistent.";
        assert !m_functions.containsKey(descriptor.getName().getLocalName()) :
                "BuiltInModule::register(): function already registered.";
        // Keyed by local name only, since every function in this module shares the target
        // namespace.
        m_functions.put(descriptor.getName().getLocalName(), descriptor);
    }

    /**
     * Unregisters this function.
     *
     * @param localName The name of the function.
     */
    public final void unregister(CharArrayReference localName) {
        if (m_functions != null) {
            m_functions.remove(localName);
        }
    }

    /**
     * Registers this function implementation.
     *
     * @param name the local name of the function
     * @param description the description of the function
     * @param implementor the class that implements the function
     * @param implementation the name of the Java function depicting
     *        the behavior of this function implementation
     * @param argTypes the types of the argument of this function
     * @param returnType the return type of the function
     */
    final void register(String         name,
                              String         description,
                              Class<?>       implementor,
                              String         implementation,
                              SequenceType[] argTypes,
                              SequenceType   returnType) {

        // A single signature is wrapped as one-element arrays so both overloads build the
        // descriptor the same way.
        register(name, description, implementor, implementation, new SequenceType[][] {argTypes}, new SequenceType[] {returnType});
    }

    /**
     * Registers this function implementation.
     *
     * @param name the local name of the function
     * @param description the description of the function
     * @param implementor the class that implements the function
     * @param implementation the name of the Java function depicting
     *        the behavior of this function implementation
     * @param argTypes the types of the argument of this function
     * @param returnType the return type of the function
     */
    final void register(String           name,
                              String           description,
                              Class<?>         implementor,
                              String           implementation,
                              SequenceType[][] argTypes,
                              SequenceType[]   returnType) {

        FunctionDescriptor descriptor = new FunctionDescriptor(argTypes, returnType);
        // The name always takes the module target namespace, so the namespace assert in
        // register(FunctionDescriptor) holds for functions added here.
        descriptor.setName(null, new QName(getTargetNamespace(), new CharString(name)));
        descriptor.setDescription(new CharString(description));
        descriptor.setImplementor(implementor);
        descriptor.setImplementation(implementation);
        register(descriptor);
    }

    /**
     * Registers this variable.
     *
     * @param variable The variable to register.
     */
    protected final void register(Variable variable) {
        if (m_variables == null) {
            m_variables = new HashMap<CharArrayReference, Variable>();
        }
        assert variable.getName().getNamespaceURI().equals(getTargetNamespace()) :
                "BuiltInModule::register(): module namespace and variable namespace inconsistent.";
        assert !m_variables.containsKey(variable.getName().getLocalName()) :
                "BuiltInModule::register(): function already registered.";
        m_variables.put(variable.getName().getLocalName(), variable);
    }

    // For internal modules:

    /**
     * Sets the description of the function implementation.
     *
     * @param description The new description of this function implementation.
     */
    final void setDescription(CharArrayReference description) {
        m_description = description;
    }

    /**
     * Returns the context for extension function identified by the
     * specified qualified name.
     *
     * @param runtime  The query runtime.
     * @param uri      The uri.
     * @param name     The name.
     *
     * @return The context, or null if no factory is registered for the name.
     */
    public Object begin(QueryRuntime runtime, String uri, QName name) throws TLException {
        // Stays null when no factories exist or none is registered under this name.
        Object result = null;
        if (m_beginFactories != null) {
            ContextFactory factory = m_beginFactories.get(name);
            if (factory != null) {
                result = factory.create(runtime, uri);
            }
        }
        return result;
    }

    /**
     * Returns the context for extension function identified by the
     * specified qualified name.
     *
     * @param runtime The query runtime.
     * @param uri The uri.
     * @param id The index of the name in the runtime name table.
     *
     * @return The context.
     */
    public final Object begin(QueryRuntime runtime, String uri, int id) throws TLException {
        // This overload matches the BEGIN method info (QueryRuntime, String, int returning
        // Object); the id is resolved through the runtime name table.
        return begin(runtime, uri, runtime.getNameTable().get(id));
    }

    /**
     * Is invoked after the specified function is invoked.
     *
     * @param context The function context as returned by {@link #begin}.
     */
    public void end(Object context) throws TLException {} // end()

    // Parsing

    /**
     * Initializes this module by parsing built-in function descriptor
     * information.
     *
     * @param inputStream The input stream.
     */
    protected final void initialize(InputStream inputStream) {
        assert inputStream != null : "BuiltInModule::initialize(): inputStream is null.";
        DefaultSystemContext context = new DefaultSystemContext();
        try {
            // Any failure while parsing, checked or unchecked, is rethrown as a RuntimeException
            // so the constructors need no throws clause.
            new XMLParser(new ModuleParser(context, this), inputStream, context).parse();
        }
        catch (Exception e) {
            // TLException not handled since this code should never throw an error:
            throw new RuntimeException(e);
        }
    } // initialize(InputStream)

    protected final void register(QName name, ContextFactory factory) {
        if (m_beginFactories == null) {
            m_beginFactories = new HashMap<QName, ContextFactory>();
        }
        // A second registration under the same name replaces the earlier factory.
        m_beginFactories.put(name, factory);
    }

    protected final void register(String name, ContextFactory factory) {
        // The name is qualified with the target namespace, so begin must be called with a QName in
        // that namespace to find this factory.
        register(new QName(m_targetNamespace, new CharString(name)), factory);
    }

    //
    // Interface
    //

    /** Context factory. */
    public interface ContextFactory {
        public Object create(QueryRuntime runtime, String uri) throws TLException;
    }

} // class BuiltInModule
