package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.internal.InternalExecutionContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The functions every query of an engine sees without an import, keyed by their qualified
 * name, with the namespaces (and the prefixes) they were registered under. The registry is also
 * served as the documents internal://functions and internal://java-functions.
 */
public class FunctionRegistry
{
    /** URI of the document listing every visible registered function. */
    public static final CharArrayReference FUNCTIONS_URI = new CharString("internal://functions");

    /** URI of the document listing the registered Java functions only. */
    public static final CharArrayReference JAVA_FUNCTIONS_URI = new CharString("internal://java-functions");

    /**
     * A namespace functions are registered under, with the prefix of the first function
     * registered in it.
     */
    public static final class RegisteredNamespace
    {
        final CharArrayReference m_prefix;
        final CharArrayReference m_namespace;

        RegisteredNamespace(CharArrayReference prefix, CharArrayReference namespace)
        {
            m_prefix = prefix;
            m_namespace = namespace;
        }
    }

    /** The descriptors of the standard (fn) and tig functions, beside this class. */
    private static final String[] DESCRIPTORS = { "xquery_functions.xml", "tig_functions.xml" };

    /**
     * Insertion order is kept, so iteration and the function documents list functions in
     * registration order.
     */
    private final Map<QName, FunctionDescriptor> m_functions = new LinkedHashMap<QName, FunctionDescriptor>();
    private final Map<CharArrayReference, RegisteredNamespace> m_namespaces = new LinkedHashMap<CharArrayReference, RegisteredNamespace>();
    private InternalExecutionContext m_executionContext;

    public FunctionRegistry()
    {
    }

    /**
     * Binds the registry to the execution context of its engine and registers the standard
     * functions of xquery_functions.xml and tig_functions.xml; called once by XQueryEngine.initialize before any
     * component registers functions.
     */
    public void initialize(InternalExecutionContext executionContext) throws TLException
    {
        assert executionContext != null : "FunctionRegistry::initialize(): executionContext is null.";
        m_executionContext = executionContext;
        // The fn descriptor is read before the tig descriptor. Because registration does not
        // replace, a name defined in both keeps its fn definition.
        for (String name : DESCRIPTORS) {
            final InputStream descriptor = FunctionRegistry.class.getResourceAsStream(name);
            assert descriptor != null : "FunctionRegistry::initialize(): " + name + " is missing.";
            final DefaultSystemContext context = new DefaultSystemContext();
            try {
                new XMLParser(new FunctionParser(context, this), descriptor, context).parse();
            }
            catch (java.io.IOException e) {
                throw new IllegalStateException("FunctionRegistry: cannot read " + name, e);
            }
        }
    }

    /**
     * Drops every registered function; called when the engine shuts down.
     */
    public synchronized void shutdown()
    {
        m_functions.clear();
        m_namespaces.clear();
        m_executionContext = null;
    }

    /**
     * Registers a function under its name.
     *
     * @param descriptor the function.
     * @param replace    whether the function replaces one already registered under that name;
     *                   otherwise the first registration stays.
     */
    public synchronized void register(FunctionDescriptor descriptor, boolean replace)
    {
        assert descriptor != null && descriptor.getName() != null : "FunctionRegistry::register(): descriptor has no name.";
        final QName name = descriptor.getName();
        // Without replace, the first registration under a name stays and later ones are ignored.
        if (replace || !m_functions.containsKey(name)) {
            m_functions.put(name, descriptor);
        }
        final CharArrayReference namespace = name.getNamespaceURI();
        // A namespace keeps the prefix of its first function that has a prefix. A function without
        // a prefix does not register its namespace.
        if (namespace != null && descriptor.getPrefix() != null && !m_namespaces.containsKey(namespace)) {
            m_namespaces.put(namespace, new RegisteredNamespace(descriptor.getPrefix(), namespace));
        }
    }

    /**
     * Returns the function registered under the name, or null.
     *
     * @param name     the qualified name.
     * @param internal whether functions hidden from queries (not public) may be returned too.
     */
    public synchronized FunctionDescriptor getFunction(QName name, boolean internal)
    {
        final FunctionDescriptor descriptor = m_functions.get(name);
        // Functions that are not visible are returned only to internal callers.
        return (descriptor != null && (internal || descriptor.isVisible())) ? descriptor : null;
    }

    /**
     * Returns an iterator over a snapshot of the registered functions.
     */
    public synchronized Iterator<FunctionDescriptor> iterator()
    {
        // The copy lets callers iterate while other threads register functions or shut down.
        return new ArrayList<FunctionDescriptor>(m_functions.values()).iterator();
    }

    /**
     * Same as {@link #iterator()}.
     */
    public Iterator<FunctionDescriptor> getFunctions()
    {
        return iterator();
    }

    /**
     * Returns the document of every visible registered function (internal://functions).
     */
    public Queriable getFunctionQueriable()
    {
        return newQueriable(FUNCTIONS_URI, false);
    }

    /**
     * Returns the document of the registered Java functions (internal://java-functions).
     */
    public Queriable getJavaOnlyFunctionQueriable()
    {
        return newQueriable(JAVA_FUNCTIONS_URI, true);
    }

    /**
     * Returns the sink that loads the Java function descriptor stored under the namespace URI,
     * as the execution context's Java function manager provides it.
     */
    public OutputSequence getJavaDescriptorLoader(QueryRuntime runtime, CharArrayReference namespaceURI)
    {
        try {
            // This needs initialize to have run, with no shutdown since then. The checked error is
            // rethrown unchecked.
            return m_executionContext.getJavaFunctionManager().storeDescriptor(runtime, namespaceURI);
        }
        catch (com.drabenix.error.TLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Each load gets its own provider, since a provider yields its document once.
     */
    private Queriable newQueriable(final CharArrayReference uri, final boolean javaOnly)
    {
        final Collection<RegisteredNamespace> namespaces;
        final Collection<FunctionDescriptor> functions;
        synchronized (this) {
            // The snapshot is taken when the Queriable is created. Functions registered later do
            // not appear in its document.
            namespaces = new ArrayList<RegisteredNamespace>(m_namespaces.values());
            functions = new ArrayList<FunctionDescriptor>(m_functions.values());
        }
        return new GenericQueriable(uri) {
            @Override
            public com.drabenix.xquery.io.InputSequence loadCollection(QueryRuntime runtime, com.drabenix.xquery.io.LoadOptions options)
                throws com.drabenix.error.TLException
            {
                // The collection is the same single document.
                return loadDocument(runtime, options);
            }

            @Override
            public com.drabenix.xquery.io.InputSequence loadDocument(QueryRuntime runtime, com.drabenix.xquery.io.LoadOptions options)
                throws com.drabenix.error.TLException
            {
                return new com.drabenix.xquery.io.ProxiedIOSequence(runtime,
                    new FunctionProviderTemplate(namespaces, functions) {
                        protected boolean isJavaOnly()
                        {
                            return javaOnly;
                        }
                    },
                    (com.drabenix.xquery.generic.GenericSchemaDefinition) getSchemaDefinition());
            }
        };
    }
}
