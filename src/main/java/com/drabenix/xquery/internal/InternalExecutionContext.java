package com.drabenix.xquery.internal;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.log.Log;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.QueriableFactory;
import com.drabenix.xquery.framework.WriteableFactory;
import com.drabenix.xquery.framework.deployment.DeploymentListener;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;
import com.drabenix.xquery.framework.protocol.InternalProtocolHandler;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.paging.filesystem.FileSystemPageService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Execution context that resolves node URIs through registered protocol handlers, keyed by
 * protocol name, and falls back to the delegate context when no handler matches. It also adds
 * global default options under the delegate's own options and supplies a page service and event
 * processor when the delegate has none.
 */
public class InternalExecutionContext extends AbstractExecutionContext
    implements QueriableFactory, WriteableFactory
{
    /**
     * The default decimal scale.
     */
    public static final int DEFAULT_DECIMAL_SCALE = 20;

    /**
     * The FunctionRegistry that is used for this instance.
     */
    protected final FunctionRegistry m_functionRegistry;

    /**
     * The query engine delegate for this instance.
     */
    private final ExecutionContext m_executionContext;

    /**
     * The table containing the protocols and their associated handlers.
     */
    private final Map<CharSequence,ProtocolHandler> m_protocolHandlers;

    /**
     * The Queriable Factory used by this instance.
     */
    private QueriableFactory m_queriableFactory;

    /**
     * The Writeable Factory used by this instance.
     */
    private WriteableFactory m_writeableFactory;

    /**
     * The file-system page service built when the delegate has none.
     */
    private PageService m_pageService;

    /**
     * The <code>Log</code>, fetched lazily from the delegate.
     */
    private Log m_log;

    /**
     * Processor.
     */
    private final Processor m_processor;

    /**
     * The global default options.
     */
    private static final Map<QName,CharArrayReference> DEFAULT_OPTIONS = new HashMap<>();

    //
    // Load dynamic option default values.
    //
    static {
        // Runs once per class load. Every deployment property with the "option." prefix becomes a
        // global default option, so an option overridden here applies to all instances.
        XQueryEngine.getDeploymentProperties(
                new DeploymentListener() {

                    public String getPrefix() {
                        return "option.";
                    }

                    public void onProperty(String property,
                                           String value) {
                        registerDefaultOption(property, value);
                    }
                });
    }

    /**
     * Constructs a new <code>InternalExecutionContext</code>.
     * 
     * @param functionRegistry the FunctionRegistry for this instance.
     * @param executionContext the context that this instance will delegate API
     * calls to.
     */
    public InternalExecutionContext(FunctionRegistry functionRegistry,
                                    ExecutionContext executionContext)
    {
        // The registry must be set before registerDefaultProtocolHandlers runs, because the
        // internal protocol handler is built from it.
        m_functionRegistry = functionRegistry;
        m_executionContext = executionContext;

        m_protocolHandlers = new HashMap<>();
        registerDefaultProtocolHandlers();

        // Both factories start as this instance, so getQueriable and getWriteable route through
        // lookupQueriable and lookupWriteable.
        m_queriableFactory = this;
        m_writeableFactory = this;

        Processor processor = m_executionContext.getEventProcessor();
        if (processor != null) {
            m_processor = processor;
        }
        else {
            // Used only when the delegate supplies no processor. The name carries the identity
            // hash so processors from separate contexts can be told apart. The pool holds 0 to 50
            // threads, idle threads time out after 5000, and the threads are non-daemon.
            m_processor = ProcessorFactory.getProcessorFactory().createProcessor(
                    "XQueryEngine Event Processor-" + System.identityHashCode(this),
                    new ProcessorContext() {

                        public void logInfo(Object context,
                                            String msg)
                        {
                            // getLog is called on each message rather than captured at
                            // construction, so a log set later through setLog is picked up.
                            Log log = getLog();
                            if (log.isLoggingEnabledForDebug()) {
                                log.debug("[" + context + "]: " + msg);
                            }
                        }

                        public void logException(Exception e,
                                                 String msg)
                        {
                            Log log = getLog();
                            if (log.isLoggingEnabledForError()) {
                                log.error(msg, e);
                            }
                        }

                        public int getMaximumPoolSize()
                        {
                            return 50;
                        }

                        public int getMinimumPoolSize()
                        {
                            return 0;
                        }

                        public long getMaximumIdleTime()
                        {
                            return 5000;
                        }

                        @Override
                        public boolean isDaemon()
                        {
                            return false;
                        }
                    });
        }
    }

    public final Queriable lookupQueriable(QueryRuntime runtime,
                                           CharArrayReference nodeURI)
        throws TLException
    {
        assert runtime != null;
        assert nodeURI != null;

        //
        // Sift out the protocol component and attempt to determine the requested protocol
        // handler.
        //
        CharArrayReference source = Strings.trim(nodeURI);
        // The URI is built from the trimmed text so that leading or trailing whitespace cannot
        // hide the protocol.
        final URI resolvedURI = new URI(runtime, source);
        CharArrayReference name = resolvedURI.getProtocol();

        //
        // Attempt to retrieve the protocol handler for this instance. If no handler can
        // be found, delegate the call to the engine. Otherwise, delegate the call to
        // the handler.
        //
        ProtocolHandler handler = m_protocolHandlers.get(Strings.toLowerCase(name));
        if (handler == null) {
            // With no handler, the delegate receives the trimmed source rather than the resolved
            // URI. lookupWriteable passes the resolved URI instead.
            return m_executionContext.getQueriable(runtime, source);
        }
        else {
            return handler.getQueriable(runtime, resolvedURI.getURI());
        }
    }

    public final Writeable lookupWriteable(QueryRuntime runtime,
                                           CharArrayReference nodeURI)
        throws TLException
    {
        assert runtime != null;
        assert nodeURI != null;

        //
        // Sift out the protocol component and attempt to determine the requested protocol
        // handler.
        //
        CharArrayReference source = Strings.trim(nodeURI);
        final URI resolvedURI = new URI(runtime, source);
        CharArrayReference name = resolvedURI.getProtocol();

        //
        // Attempt to retrieve the protocol handler for this instance. If no handler can
        // be found, delegate the call to the engine. Otherwise, delegate the call to
        // the handler.
        //
        ProtocolHandler handler = m_protocolHandlers.get(Strings.toLowerCase(name));
        if (handler == null) {
            return m_executionContext.getWriteable(runtime, resolvedURI.getURI());
        }
        else {
            return handler.getWriteable(runtime, resolvedURI.getURI());
        }
    }

    public CharArrayReference getBaseURI()
    {
        return m_executionContext.getBaseURI();
    }

    public final Queriable getQueriable(QueryRuntime runtime,
                                        CharArrayReference nodeURI)
        throws TLException
    {
        // Goes through the factory field rather than calling lookupQueriable directly, so the
        // lookup can be routed to a different factory.
        return m_queriableFactory.lookupQueriable(runtime, nodeURI);
    }

    public Queriable getImplicitContext()
    {
        return m_executionContext.getImplicitContext();
    }

    public final CharArrayReference getOption(QName name)
    {
        final CharArrayReference value = m_executionContext.getOption(name);
        // An option set on the delegate takes precedence over the global default. A null result
        // means neither the delegate nor the defaults have a value.
        return (value != null) ? value : DEFAULT_OPTIONS.get(name);
    }

    public final Log getLog()
    {
        // The log is cached on first use. Set it with setLog if the delegate's log must not be
        // used.
        if (m_log == null) {
            m_log = m_executionContext.getLog();
        }
        return m_log;
    }

    public final Writeable getWriteable(QueryRuntime runtime, CharArrayReference nodeURI)
        throws TLException
    {
        return m_writeableFactory.lookupWriteable(runtime, nodeURI);
    }

    public final JavaFunctionManager getJavaFunctionManager() throws TLException
    {
        return m_executionContext.getJavaFunctionManager();
    }

    public ProcedureManager getProcedureManager() throws TLException
    {
        return m_executionContext.getProcedureManager();
    }

    public final PageService getPageService()
    {
        PageService pageService = m_executionContext.getPageService();
        // When the delegate has no page service, one file-system page service is built and
        // initialized on the first call and kept. An IOException during initialization is
        // rethrown unchecked.
        if (pageService == null && (pageService = m_pageService) == null) {
            final FileSystemPageService fsPageService = new FileSystemPageService();
            try {
                fsPageService.initialize(this);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            pageService = m_pageService = fsPageService;
        }
        return pageService;
    }

    public final AccessControlContext newAccessControlContext(String[] localRoles)
    {
        return m_executionContext.newAccessControlContext(localRoles);
    }

    public Object getExternalObject(String name) throws TLException
    {
        return m_executionContext.getExternalObject(name);
    }

    public Processor getEventProcessor()
    {
        return m_processor;
    }

    public final Map<QName,CharArrayReference> getAllOptions()
    {
        Map<QName,CharArrayReference> options = new HashMap<>();
        // Only options registered in XQueryOptions are gathered, and those without a value are
        // left out. The returned map is a new copy.
        for (Iterator<QName> i = XQueryOptions.iterator(); i.hasNext();) {
            final QName name = i.next();
            final CharArrayReference option = getOption(name);
            if (option != null) {
                options.put(name, option);
            }
        }
        return options;
    }

    public final void setLog(Log log)
    {
        m_log = log;
    }

    /**
     * Changes the process-wide defaults seen by every instance. A null value removes the default.
     * The name must already be registered in XQueryOptions.
     */
    public static void overrideGlobalOption(QName name,
                                            CharArrayReference value)
    {
        assert XQueryOptions.getOption(name.getNamespaceURI(), name.getLocalName()) != null :
            "Option not registered globally.";

        if (value == null) {
            DEFAULT_OPTIONS.remove(name);
        }
        else {
            DEFAULT_OPTIONS.put(name, value);
        }
    }

    /**
     * Register a protocol handler with this execution context.
     *
     * @param handler The protocol handler to register.
     */
    public final void register(ProtocolHandler handler)
    {
        assert handler != null;
        // Each protocol the handler reports is mapped to it. A protocol that is already registered
        // is replaced by the newer handler.
        for (Iterator<String> i = handler.getProtocols(); i.hasNext();) {
            m_protocolHandlers.put(i.next(), handler);
        }
    }

    /**
     * Deregister a protocol handler from this execution context.
     *
     * @param handler The protocol handler to deregister.
     */
    public final void deregister(ProtocolHandler handler)
    {
        assert handler != null;
        // Removes by protocol key alone, so a protocol that was since taken over by a different
        // handler is also removed.
        for (Iterator<String> i = handler.getProtocols(); i.hasNext();) {
            m_protocolHandlers.remove(i.next());
        }
    }

    /**
     * Determines whether or not the supplied protocol is known.
     *
     * @param protocol the protocol to check whether or not it is known.
     * @return <code>true</code> if the protocol is known, <code>false</code>
     * otherwise.
     */
    public final boolean isKnownProtocol(CharArrayReference protocol)
    {
        return m_protocolHandlers.containsKey(Strings.toLowerCase(protocol));
    }

    /**
     * Returns the protocol handler associated with the supplied protocol.
     * 
     * @param protocol the protocol used to retrieve the associated protocol handler.
     * @return The resultant protocol handler. Note that <code>null</code> is
     * returned if the protocol is unknown to this execution context.
     */
    public final ProtocolHandler getProtocolHandler(CharArrayReference protocol)
    {
        return m_protocolHandlers.get(Strings.toLowerCase(protocol));
    }

    /**
     * Returns all protocol handlers in this execution context.
     * 
     * @return A Set containing all protocol handlers as follows:
     * <pre>
     * Map.Entry
     *      Key - CharSequence containing the protocol.
     *      Value - ProtocolHandler instance.
     * </pre>
     */
    public final Set<Map.Entry<CharSequence,ProtocolHandler>> getProtocolHandlers()
    {
        // Returns the live entry set, so changes made through it alter the registered handlers.
        return m_protocolHandlers.entrySet();
    }

    private void registerDefaultProtocolHandlers()
    {
        //
        // Register the internal function protocol handler.
        //
        register(new InternalProtocolHandler(m_functionRegistry));

        //
        // Attempt to read deployment properties of the form: protocol.???=???.
        //
        XQueryEngine.getDeploymentProperties(
                new SingletonDeploymentListener() {

                    public String getPrefix() {
                        return "protocol.";
                    }

                    protected void onProperty(String name,
                                              Object instance)
                    {
                        register((ProtocolHandler)instance);
                    }

                    protected void onError(String name,
                                           String value,
                                           Exception cause)
                    {
                        // A handler that fails to register is logged and skipped, so construction
                        // still completes.
                        getLog().error("Failed during protocol registration.", cause);
                    }
                });
    }

    private static void registerDefaultOption(String property,
                                              String value)
    {
        CharArrayReference namespace = null;
        final CharString localName;
        // Strips the "xhtml." or "tig." prefix (6 or 4 characters) and places the option in that
        // namespace; any other name has no namespace. For example, "tig.foo" becomes local name
        // "foo" in TIG_URI.
        if (property.startsWith("xhtml.")) {
            namespace = Namespaces.XHTML_URI;
            localName = new CharString(property, 6, property.length()-6);
        }
        else if (property.startsWith("tig.")) {
            namespace = Namespaces.TIG_URI;
            localName = new CharString(property, 4, property.length()-4);
        }
        else {
            localName = new CharString(property);
        }

        final QName name = XQueryOptions.addOption(namespace, localName);

        //
        // Check if the value is actually a reference to a system property.
        // System property values are obtained dynamically.
        //
        String option = null;
        // A value of the form SYSTEM[key] reads system property "key" when the option is loaded.
        // If that property is unset, the text two characters past ']' is used as a fallback: for
        // "SYSTEM[a]:x" the fallback is "x". When there is no fallback text, no default is stored.
        if (value.startsWith("SYSTEM[")) {
            final int pos = value.indexOf(']');
            final String systemOption =
                System.getProperty(value.substring("SYSTEM[".length(), pos));
            if (systemOption != null) {
                option = systemOption;
            }
            else {
                if (pos+2 < value.length()) {
                    option = value.substring(pos + 2);
                }
            }
        }
        else {
            option = value;
        }

        if (option != null) {
            DEFAULT_OPTIONS.put(name, new CharString(option));
        }
    }
}
