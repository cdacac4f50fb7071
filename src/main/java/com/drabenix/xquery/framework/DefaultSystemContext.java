/*
 * Query runtime that backs system-level work with fallbacks wherever a part is absent: an engine
 * from a static default, a NullLog, a fresh QNameTable and PrefixMapping. Every public constructor
 * funnels into one private constructor. Diagnostics pass through fatal, error, warning, info and
 * debug, which attach the execution stack when one is set and ask addMessage whether to throw. A
 * static instance is kept for shared use; initializeStaticInstance must run before it is built if
 * it needs an engine.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class DefaultSystemContext
        extends AbstractQueryRuntime {

    /**
     * Queriable with a null URI, made once per context and returned by getVirtualQueriable.
     */
    private final GenericQueriable m_virtual;

    protected PrefixMapping m_prefixMapping;

    protected ExecutionContext m_executionContext;

    private final Log m_log;

    protected QNameTable m_qNameTable;

    private final XQueryEngine m_xqueryEngine;

    private final ValidationDocument m_inScopeSchemas;

    /**
     * Set only by the QueryEnvironment constructor; when present, getInScopeSchemas reads through
     * it on each call.
     */
    private QueryEnvironment m_queryEnvironment;

    /**
     * Set only by the constructor taking a stack; otherwise null, and the diagnostic methods skip
     * setStackTrace.
     */
    private ExecutionStack m_executionStack;

    /**
     * No engine or execution context, so the engine comes from the static default and the log is
     * NullLog.
     */
    public DefaultSystemContext() {
        this(null, null, null, BasicTypes.getInstance(), new PrefixMapping());
    }

    public DefaultSystemContext(ExecutionContext context) {
        this(context, null);
    }

    /**
     * Uses the engine's internal context; the null name table and prefix mapping are replaced with
     * fresh ones by the private constructor.
     */
    public DefaultSystemContext(XQueryEngine engine) {
        this(engine, engine.getInternalContext(), null, BasicTypes.getInstance(),
                null);
    }

    /**
     * The private constructor has no stack parameter, so the stack is assigned after delegation.
     */
    public DefaultSystemContext(XQueryEngine engine, ExecutionStack stack) {
        this(engine, engine.getInternalContext(), null, BasicTypes.getInstance(),
                null);
        m_executionStack = stack;
    }

    /**
     * Copies engine, context, name table, schemas and namespaces out of the environment, then
     * keeps the environment so schema lookups stay current.
     */
    public DefaultSystemContext(QueryEnvironment environment) {
        this(environment.getXQueryEngine(), environment.getExecutionContext(), environment
                .getQNameTable(), environment.getInScopeSchemas(), environment
                .getInScopeNamespaces());
        m_queryEnvironment = environment;
    }

    public DefaultSystemContext(ExecutionContext context, QNameTable qNameTable) {
        this(context, qNameTable, new PrefixMapping());
    }

    public DefaultSystemContext(ExecutionContext context, QNameTable qNameTable,
            PrefixMapping prefixMapper) {
        this(null, context, qNameTable, BasicTypes.getInstance(), prefixMapper);
    }

    private DefaultSystemContext(XQueryEngine engine, ExecutionContext context,
            QNameTable qNameTable, ValidationDocument inScopeSchemas,
            PrefixMapping prefixMapping) {
        // The static engine is read at construction, so an instance built before
        // initializeStaticInstance, and given no engine, holds null here.
        m_xqueryEngine = (engine != null ? engine : XQUERY_ENGINE);
        m_executionContext = context;
        // The log is taken once; a later change to the context's log is not seen.
        m_log = (m_executionContext != null) ? m_executionContext.getLog() : NullLog
                .getInstance();
        m_prefixMapping = (prefixMapping == null ? new PrefixMapping() : prefixMapping);
        m_inScopeSchemas = inScopeSchemas;
        m_qNameTable = (qNameTable == null ? new QNameTable() : qNameTable);
        m_virtual = new GenericQueriable(CharArrayReference.NULL_REFERENCE);
    }

    /**
     * Severities used in this class are 1 fatal, 2 error, 4 warning, 8 info and 16 debug; false
     * tells the caller to throw, so warnings and below are silently accepted.
     */
    @Override
    public boolean addMessage(int severity, TLMessageEnabled message) {
        // fatals (1) and errors (2) should be thrown and caught by the caller
        if (severity == 2 || severity == 1) {
            return false;
        }
        return true;
    }

    public final QNameTable getNameTable() {
        return m_qNameTable;
    }

    @Override
    public final InputStream read(CharArrayReference uri) throws TLException {
        return InputUtility.read(this, uri);
    }

    @Override
    public final InputStream read(final CharArrayReference uri,
            final Iterator<CharArrayReference> contentTypeIterator) throws TLException {
        return InputUtility.read(this, uri, contentTypeIterator);
    }

    @Override
    public void read(CharArrayReference uri, OutputSequence table) throws IOException,
            TLException {
        InputUtility.read(this, uri, table);
    }

    @Override
    public void read(final CharArrayReference uri,
            final Iterator<CharArrayReference> contentTypeIteration, final OutputSequence table)
            throws IOException, TLException {
        InputUtility.read(this, uri, contentTypeIteration, table);
    }

    public final PrefixMapping getPrefixMapping() {
        return m_prefixMapping;
    }

    /**
     * Builds a new allocator on every call; nothing is cached.
     */
    @Override
    public final BufferAllocator getBufferAllocator() {
        return new DefaultBufferAllocator();
    }

    @Override
    public final CharArrayReference getBaseURI() {
        return null;
    }

    /**
     * The execution context is asked first, and the superclass is consulted only when that yields
     * null.
     */
    @Override
    public Object getExternalObject(String key) throws TLException {
        Object value = null;
        if (m_executionContext != null) {
            value = m_executionContext.getExternalObject(key);
        }
        if (value == null) {
            value = super.getExternalObject(key);
        }
        return value;
    }

    @Override
    public CharArrayReference getOption(QName optionName) {
        return m_executionContext != null ? m_executionContext.getOption(optionName) : null;
    }

    @Override
    public final int getUserStreamCount() {
        return 0;
    }

    @Override
    public final InputStream getUserStream(int i) {
        return null;
    }

    /**
     * Requires a non-null execution context, which the no-argument constructor does not supply.
     */
    @Override
    public final Queriable getQueriable(CharArrayReference uri) throws TLException {
        return m_executionContext.getQueriable(this, uri);
    }

    @Override
    public final Writeable getWriteable(CharArrayReference uri) throws TLException {
        return m_executionContext.getWriteable(this, uri);
    }

    /**
     * Delegates to the engine chosen at construction, so it needs a non-null engine.
     */
    @Override
    public final ParserFactory getParserFactory(CharArrayReference contentType) {
        assert contentType != null : "DefaultSystemContext::getParserFactory(): contentType is null.";
        return m_xqueryEngine.getParserFactory(contentType);
    }

    @Override
    public final Log getSystemLog() {
        return m_log;
    }

    /**
     * Attaches the stack before the severity check, so a thrown exception carries it.
     */
    @Override
    public final void fatal(TLException te) throws TLException {
        if (m_executionStack != null) {
            te.setStackTrace(m_executionStack);
        }
        if (!addMessage(1, te)) {
            throw te;
        }
    }
    @Override
    public final void error(TLException te) throws TLException {
        if (m_executionStack != null) {
            te.setStackTrace(m_executionStack);
        }
        if (!addMessage(2, te)) {
            throw te;
        }
    }

    @Override
    public final void warning(TLException te) throws TLException {
        if (m_executionStack != null) {
            te.setStackTrace(m_executionStack);
        }
        if (!addMessage(4, te)) {
            throw te;
        }
    }

    @Override
    public final void info(TLException te) throws TLException {
        if (m_executionStack != null) {
            te.setStackTrace(m_executionStack);
        }
        if (!addMessage(8, te)) {
            throw te;
        }
    }

    @Override
    public final void debug(TLException te) throws TLException {
        if (m_executionStack != null) {
            te.setStackTrace(m_executionStack);
        }
        if (!addMessage(16, te)) {
            throw te;
        }
    }

    @Override
    public final Queriable getVirtualQueriable() {
        return m_virtual;
    }

    /**
     * The message string is built only when debug logging is enabled.
     */
    @Override
    public final void trace(CharArrayReference message) {
        if (m_log != null && m_log.isLoggingEnabledForDebug()) {
            m_log.debug(message.toString());
        }
    }

    /**
     * Unlike addMessage, this never returns a decision: it throws only throwable fatals and
     * errors, casting them to TLException, and drops all other messages.
     */
    @Override
    public void log(int severity, TLMessageEnabled message) throws TLException {
        // only throwable fatals (1) and errors (2) are rethrown
        if ((severity == 2 || severity == 1)
                && message.isThrowable()) {
            throw (TLException) message;
        }
    }

    /**
     * A stored environment takes precedence over the schemas captured at construction.
     */
    @Override
    public ValidationDocument getInScopeSchemas() {
        return m_queryEnvironment != null ? m_queryEnvironment.getInScopeSchemas()
                : m_inScopeSchemas;
    }

    @Override
    public XQueryVersion getXQueryVersion() {
        return XQueryVersion.DEFAULT;
    }

    public XQueryEngine getXQueryEngine() {
        return m_xqueryEngine;
    }

    @Override
    public XQueryArtifact getCaller() {
        return null;
    }

    @Override
    public ExecutionStack getExecutionStack() {
        return m_executionStack;
    }

    //--------------------------------------------------------------------------
    // static access to the system default context
    //--------------------------------------------------------------------------

    private static DefaultSystemContext INSTANCE;

    /**
     * Default engine for every context constructed without one.
     */
    private static XQueryEngine XQUERY_ENGINE;

    /**
     * The engine is set first so that the new instance picks it up in the private constructor.
     */
    static public void initializeStaticInstance(XQueryEngine queryEngine) {
        XQUERY_ENGINE = queryEngine;
        INSTANCE = new DefaultSystemContext();
    }

    /**
     * Created lazily when absent; an instance built this way keeps whatever static engine existed
     * at that moment until it is reinitialized or shut down.
     */
    static public DefaultSystemContext getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DefaultSystemContext();
        }
        return INSTANCE;
    }

    /**
     * Afterward getInstance builds an instance with no engine unless initializeStaticInstance is
     * called again.
     */
    static public void shutDown() {
        XQUERY_ENGINE = null;
        INSTANCE = null;
    }
}
