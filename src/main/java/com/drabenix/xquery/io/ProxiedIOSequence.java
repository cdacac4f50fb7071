/*
 * Feeds XML events from an OutputSequenceProvider into an inherited filter model and serves them
 * as an input sequence, in one of three modes held in m_mode. SEQUENTIAL leaves reading to the
 * inherited filtered-sequence logic. SYNCHRONOUS pulls documents straight from the provider on
 * each next() and answers document-level questions itself. ASYNCHRONOUS runs the provider on a
 * pooled thread through ProxyRunnable, which writes the events back into this object's store*
 * methods while the consumer reads the inherited queue; both sides share m_synchro. The expected
 * call order is create, start, then next/hasNext and the accessors, then end. The class's own
 * methods only ever move the mode from SYNCHRONOUS to ASYNCHRONOUS, never back.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.concurrent.LocalThread;
import com.drabenix.util.log.Priority;
import com.drabenix.util.uuid.UUID;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryThreadPool;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.io.filter.FilterModel;
import com.drabenix.xquery.io.filter.FilteredInputSequence;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.PropertyModel;
import com.drabenix.xquery.io.filter.QueueMediator;
import com.drabenix.xquery.io.filter.mediator.SequentialQueueMediator;
import com.drabenix.xquery.io.filter.mediator.ThrottledQueueMediator;

/**
 * A proxied characterisation of <code>InputSequence</code>.
 */

public
class ProxiedIOSequence extends FilteredInputSequence
                        implements ProxySequence
{
    /** Asynchronous (proxied) processing is enforced. */
    
    public static final int ASYNCHRONOUS = 0;

    /** Synchronous (proxied) processing is enforced. */

    public static final int SYNCHRONOUS  = 1;

    /** On-demand sequential processing is enforced. */
    
    public static final int SEQUENTIAL   = 2;

    /** <code>QueryRuntime</code> instance. */

    protected QueryRuntime m_queryRuntime;

    /** Processing mode. */

    protected int m_mode;

    /** Names. @see #getNameTable() */

    protected final QNameTable m_nameTable;

    /** The <code>OutputSequenceProvider</code>. */

    protected OutputSequenceProvider m_outputSequenceProvider;

    /** The proxy thread. */

    protected LocalThread m_proxy;

    /** The reusable proxy runnable. */

    protected Runnable m_runnable;

    /** <code>hasNext()</code> notification. */

    protected boolean m_hasNext;

    /** Exception notification. */

    protected TLException m_tlException;
    
    /** Path operator flag. */
    
    private boolean m_isPathed;

    /** The UUID. */
    
    private CharArrayReference m_uuid;

    /** Property association model. */
    
    protected PropertyModel m_propertyModel;
    
    /** If true, this container was streamed as an empty model object. */
    
    private boolean m_isEmpty;

    /** Characters passed on for the open text node, or -1 with no text node open. */
    private int m_openText = -1;
    
    /** Default property association model. */
    
    private final DefaultPropertyModel m_defaultPropertyModel;
    
    /** Embedded properties accessor, if any. */
    
    private PropertyAccessor m_embeddedProperties;
    
    /** Embedded properties depth. */
    
    private int m_embeddedPropertiesDepth;
    
    /** Container element annotation. */
    
    private ElementAnnotation m_elementAnnotation;

    /**
     * Class descriptor that the ANNOTATE and CREATE descriptors are built on; each of those names
     * a method of this class by name, parameter types and return type, so they must stay in step
     * with the signatures of annotate(QueryRuntime, int) and create(QueryRuntime).
     */
    public static final ClassInfo CLASS =
        new ClassInfo(ProxiedIOSequence.class);

    /** <code>annotate(QueryRuntime, int)</code> compiled java method. */
    
    public static final MethodInfo ANNOTATE =
        new MethodInfo(CLASS,
                       "annotate",
                       new Class[] { QueryRuntime.class, int.class },
                       void.class);

    /**
     * @see #create(QueryRuntime)
     */
    
    public static final MethodInfo CREATE =
        new MethodInfo(CLASS,
                       "create",
                       QueryRuntime.class,
                       ProxiedIOSequence.class);

    /**
     * Create an instance for on-demand sequential processing.
     */
    
    public
    ProxiedIOSequence(final QueryRuntime queryRuntime)
    {
        // The filter model's second argument here is SEQUENTIAL, whose value 2 equals what
        // estimateNodeCount returns for a null schema definition, so this matches the sizing the
        // other constructors use when no schema is given.
        super(queryRuntime, SequentialQueueMediator.getInstance(), null,
            new FilterModel(queryRuntime, SEQUENTIAL),
            new CachedStorageState(queryRuntime));
            
        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
        // The default model is kept in its own final field so that associate(null) can put it back
        // after another model has been plugged in.
        m_defaultPropertyModel = new DefaultPropertyModel();
        m_propertyModel = m_defaultPropertyModel;

        // No provider is attached, and every mode switch in this class starts from SYNCHRONOUS, so
        // such an instance stays SEQUENTIAL and only takes the inherited branches that never
        // dereference m_outputSequenceProvider.
        m_mode = SEQUENTIAL;
        m_proxy = null;
        m_nameTable = m_queryRuntime.getNameTable();
        m_outputSequenceProvider = null;
        m_hasNext = false;
    }

    /**
     * Create an instance for on-demand sequential processing, scoped by a
     * schema definition.
     */
    
    public
    ProxiedIOSequence(final QueryRuntime queryRuntime, final
                      GenericSchemaDefinition schemaDefinition)
    {
        // The filter model is sized by estimateNodeCount, for example 20 for a schema reporting 10
        // nodes, or 2 when schemaDefinition is null.
        super(queryRuntime, SequentialQueueMediator.getInstance(),
            schemaDefinition,
            new FilterModel(queryRuntime, estimateNodeCount(schemaDefinition)),
            new CachedStorageState(queryRuntime));

        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
        m_defaultPropertyModel = new DefaultPropertyModel();
        m_propertyModel = m_defaultPropertyModel;

        m_mode = SEQUENTIAL;
        m_proxy = null;
        m_nameTable = m_queryRuntime.getNameTable();
        m_outputSequenceProvider = null;
        m_hasNext = false;
    }

    /**
     * Create an instance to track an XML stream feed.
     *
     *  @param queryRuntime <code>QueryRuntime</code> instance.
     *  @param outputSequenceProvider <code>OutputSequenceProvider</code> instance.
     */
    
    public
    ProxiedIOSequence(final QueryRuntime queryRuntime,
                      final OutputSequenceProvider outputSequenceProvider,
                      final GenericSchemaDefinition schemaDefinition)
    {
        super(queryRuntime, new ThrottledQueueMediator(queryRuntime),
            schemaDefinition,
            new FilterModel(queryRuntime, estimateNodeCount(schemaDefinition)),
            new CachedStorageState(queryRuntime));

        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
        m_defaultPropertyModel = new DefaultPropertyModel();
        m_propertyModel = m_defaultPropertyModel;

        // An aggregated provider delivers everything in one provide call, so it is run on the
        // proxy thread; a non-aggregated one is stepped document by document through provider.next
        // on each call to next().
        m_mode = outputSequenceProvider.isAggregated() ? ASYNCHRONOUS :
            SYNCHRONOUS;
        m_outputSequenceProvider = outputSequenceProvider;
        m_proxy = null;
        m_nameTable = m_queryRuntime.getNameTable();
        // Starting true makes hasNext() in SYNCHRONOUS mode report content before the first
        // next(); start() sets the same value again.
        m_hasNext = true;
    }

    /**
     * Create an instance to track an XML stream feed, enforced to asynchronous
     * mode of operation.
     *
     *  @param queryRuntime <code>QueryRuntime</code> instance.
     *  @param outputSequenceProvider <code>OutputSequenceProvider</code> instance.
     */
    
    public
    ProxiedIOSequence(final QueryRuntime queryRuntime,
                      final QueueMediator outputSequenceMediator,
                      final OutputSequenceProvider outputSequenceProvider,
                      final GenericSchemaDefinition schemaDefinition)
    {
        // The caller's mediator replaces the throttled one, and the mode is fixed to ASYNCHRONOUS
        // whatever the provider's aggregation; ProxyRunnable.run then picks between a single
        // provide and a loop over provider.next.
        super(queryRuntime, outputSequenceMediator, schemaDefinition,
            new FilterModel(queryRuntime, estimateNodeCount(schemaDefinition)),
            new CachedStorageState(queryRuntime));

        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
        m_defaultPropertyModel = new DefaultPropertyModel();
        m_propertyModel = m_defaultPropertyModel;

        m_outputSequenceProvider = outputSequenceProvider;
        m_proxy = null;
        m_nameTable = m_queryRuntime.getNameTable();
        m_hasNext = true;

        m_mode = ASYNCHRONOUS;
    }

    /**
     * Copy Constructor.
     *
     * @param inputSequence parent <code>FilteredInputSequence</code>.
     * @param location the location.
     * @param kind the kind.
     * @param phase the phase.
     * @param isTerminal terminal flag.
     */

    protected
    ProxiedIOSequence(final FilteredInputSequence inputSequence,
        final String location, final int kind, final int phase,
        final boolean isTerminal)
    {
        // Only the name table and property models are set here; m_queryRuntime,
        // m_outputSequenceProvider and m_proxy keep their Java defaults, and m_mode stays 0, which
        // is ASYNCHRONOUS. getNameTable() returns null on such copies.
        super(inputSequence, location, kind, phase, isTerminal, true);
        m_nameTable = null;
        m_defaultPropertyModel = new DefaultPropertyModel();
        m_propertyModel = m_defaultPropertyModel;
    }

    /**
     * Create an instance with an explicit queue mediator and processing mode.
     */
    
    public
    ProxiedIOSequence(final QueryRuntime queryRuntime,
        final QueueMediator outputSequenceMediator,
        final GenericSchemaDefinition schemaDefinition,
        final int mode)
    {
        super(queryRuntime, outputSequenceMediator, schemaDefinition,
            new FilterModel(queryRuntime, estimateNodeCount(schemaDefinition)),
            new CachedStorageState(queryRuntime));

        m_queryRuntime = queryRuntime;
        m_defaultPropertyModel = new DefaultPropertyModel();
        m_propertyModel = m_defaultPropertyModel;

        // The mode is taken as given and not checked; a value other than the three constants ends
        // in the assert-false default branches of isEmpty, hasNext, next and storeAll. No provider
        // is attached by this constructor.
        m_mode = mode;
        
        m_nameTable = m_queryRuntime.getNameTable();
    }

    // = ProxiedIOSequence state implementation = 
    
    public
    void create(final String location, final int kind, final int phase,
        final boolean isPathed)
    {
        // The parent records location, kind, phase and the path flag first; only a SYNCHRONOUS
        // instance is then reviewed, and SEQUENTIAL and ASYNCHRONOUS are left unchanged.
        super.create(location, kind, phase, isPathed);

        // ---- Downgrades m_mode from SYNCHRONOUS to ASYNCHRONOUS if needed. ----
        
        if (m_mode == SYNCHRONOUS) {
            // A stream can be served directly only when it is read once from the top. Path use and
            // phases 5, 3, 6 and 11 need the cached, filtered form, so the mode falls back to the
            // threaded proxy.
            if (isPathed
                    || phase == 5
                    || phase == 3
                    || phase == 6
                    || phase == 11)
            {
                m_mode = ASYNCHRONOUS;
            }
        }
    }

    /**
     * Resets per-run state before a query reads the sequence, and in ASYNCHRONOUS mode launches
     * the proxy thread last, after the filter model is compiled and the shared lock is reset, so
     * the thread never writes into stale state.
     */
    public
    void start() throws TLException
    {
        m_filterModel.compile();

        // Only SEQUENTIAL drops earlier cached content here; in ASYNCHRONOUS mode startProxy
        // clears it when it stops a previous proxy.
        if (m_mode == SEQUENTIAL) clear();
        
        // SYNCHRONOUS and ASYNCHRONOUS start out reporting content; SYNCHRONOUS keeps this flag
        // until next() stores the provider's answer.
        m_hasNext = (m_mode != SEQUENTIAL);

        m_current = null;

        // The string value is emptied only when a typed value exists, so both are cleared together
        // and m_actualValue is recomputed on next use.
        if (m_typedValue != null) {
            m_actualValue = null;
            m_typedValue.makeEmpty();
            if (m_xsString != null) {
                m_xsString.makeEmpty();
            }
        }

        // m_synchro is the lock that the proxy thread, storeDocument, identify and ProxyIterator
        // share; it is reset before a new producer thread can touch it.
        m_synchro.reset();

        // Holding this object's monitor makes starting a proxy exclusive with
        // terminateCurrentProxy, which is synchronized on the same object and is called from
        // startProxy when a proxy already exists.
        if (m_mode == ASYNCHRONOUS) {
            synchronized (this) {
                startProxy();
            }
        }
    }

    public
    boolean isEmpty()
    {
        switch (m_mode) {
            case SEQUENTIAL:
            case ASYNCHRONOUS:
                return super.isEmpty();
                
            // m_isEmpty is only set by next(), so before the first next() a SYNCHRONOUS sequence
            // reports not empty.
            case SYNCHRONOUS:
                return m_isEmpty;
                
            default: assert false; return m_isEmpty;
        }
    }

    public
    boolean hasNext() throws TLException
    {
        switch (m_mode) {
            case ASYNCHRONOUS:
            case SEQUENTIAL:
                return super.hasNext();
                
            case SYNCHRONOUS:
            {
                // The flag is true from construction or start(), and afterwards holds whatever the
                // last provider.next returned.
                return m_hasNext;
            }
                
            default:
                assert false :
                    "ProxiedIOSequence::hasNext(): unknown mode.";
        }

        // Reached only through the default branch when assertions are disabled.
        return false;
    }

    public
    boolean next() throws TLException
    {
        boolean hasNext;

        switch (m_mode) {

            case ASYNCHRONOUS:
            case SEQUENTIAL:
            {
                // The parent reads the queue filled by the proxy thread; any TLException that
                // thread recorded is rethrown here, and the field is cleared first so the same
                // failure is reported once.
                hasNext = super.next();
                
                if (m_tlException != null) {
                    TLException tlException = m_tlException;
                    m_tlException = null;
                    throw tlException;
                }
                break;
            }

            case SYNCHRONOUS:
            {
                // The provider is advanced with the consumer's runtime. For example, with two
                // documents the calls return true, true, false, and after the third call hasNext()
                // is false and isEmpty() is true.
                hasNext = m_outputSequenceProvider.next(m_queryRuntime);
                m_hasNext = hasNext;
                m_isEmpty = ! hasNext;
                break;
            }

            default:
                assert false :
                    "ProxiedIOSequence::next(): unknown mode.";

                hasNext = false;
                break;
        }

        return hasNext;
    }

    public
    void end() throws TLException
    {
        // A running proxy is interrupted and joined before the parent ends, so no producer writes
        // into state that end() tears down; an interrupt of the calling thread during the join is
        // ignored.
        if (m_mode == ASYNCHRONOUS) {
            if (m_proxy != null) {
                if (m_proxy.isAlive()) {
                    m_proxy.interrupt();
                    try {
                        m_proxy.join();
                    }
                    catch (InterruptedException e) {}
                }
            }
        }

        super.end();

        //  ---- Releases the output sequence provider. ----
        
        if (m_outputSequenceProvider != null) {
            // The provider is released in every mode once the parent has ended, including
            // SEQUENTIAL instances that have no provider.
            m_outputSequenceProvider.release();
        }

        // A failure recorded by the proxy is rethrown only if the proxy thread does not report
        // itself as interrupted, so a stop forced by the interrupt above is not surfaced as an
        // error.
        if (m_mode == ASYNCHRONOUS) {
            if (m_tlException != null) {
                if (m_proxy != null && ! m_proxy.isInterrupted()) {
                    throw m_tlException;
                }
            }
        }
        
        // The filter model is cleared last, after any rethrow check, ready for the next start().
        m_filterModel.clear();
    }

    public
    void getProperty(final TypedValue typedValue, final QName name)
        throws TLException
    {
        // The result is emptied first so the empty test below is meaningful. A value found on the
        // current node wins; otherwise the parent's lookup is used, so a node property that is
        // present but empty falls through to the parent as well.
        typedValue.makeEmpty();
        
        if (m_propertyModel != null) {
            if (m_current != null) {
                m_current.getProperty(typedValue, name);
            }
        }
        
        if (typedValue.isEmpty()) {
            super.getProperty(typedValue, name);
        }
    }

    // -- Document Node Methods. --

    public
    void getDocumentURI(final XSString result) throws TLException
    {
        // In SYNCHRONOUS mode the provider is asked for the URI of the document currently read,
        // and a null URI gives an empty string.
        if (m_mode == SYNCHRONOUS) {
            CharArrayReference uri =
                m_outputSequenceProvider.getDocumentURI();
            
            if (uri != null)
                result.attach(uri);
            else
                result.makeEmpty();
        }
        else super.getDocumentURI(result);
    }

    // -- Access to Node Identity: Unique Id. --

    public
    UniqueId getUniqueId() throws TLException
    {
        // ---- Forces creating UniqueId object. ----
        
        ensureUniqueId();
        
        // A SYNCHRONOUS sequence stands for a single document, so its identity is the provider's
        // document URI with the root node id. In every mode the returned object is the m_uniqueId
        // field made by ensureUniqueId.
        if (m_mode == SYNCHRONOUS) {
            m_uniqueId.setDocumentId(m_outputSequenceProvider.getDocumentURI());
            m_uniqueId.setUniqueId(SimpleNodeId.ROOT);
        }
        else super.getUniqueId();
        
        return m_uniqueId;
    }

    // -- Item: Kind. --

    public final
    ItemType getItemType() throws TLException
    {
        if (m_mode == SYNCHRONOUS) {
            // Every item of a SYNCHRONOUS sequence is a whole document from the provider.
            return Document.DOCUMENT_NODE;
        }
        
        return super.getItemType();
    }

    // -- Operation: Instrumentation. --

    public
    void includeMetaNode(final int phase, final int level) throws TLException
    {
        if (m_mode == SYNCHRONOUS) {
            // Any nonzero level, negative included, leaves SYNCHRONOUS, but only a positive level
            // marks the sequence as pathed. For example, level -1 switches the mode and leaves
            // m_isPathed as it was. The flag never resets.
            if (level != 0) m_mode = ASYNCHRONOUS;
        }

        m_isPathed = m_isPathed || level > 0;
        super.includeMetaNode(phase, level);
    }

    //  -- Method: Store all the content into an OutputSequence, decorated
    //     when mode is non-zero. -- 

    public
    void storeAll(final OutputSequence outputSequence,
        final int mode) throws TLException
    {
        assert outputSequence != null :
            "ProxiedIOSequence::storeAll(): outputSequence is null.";

        // Both ASYNCHRONOUS and SEQUENTIAL copy from the inherited cache; ASYNCHRONOUS
        // additionally expects the filter model to be active, that is, started.
        switch (m_mode) {
            
            case ASYNCHRONOUS:
            {
                assert m_filterModel.isActive() :
                    "ProxiedIOSequence::storeAll(): inactive filter model.";
            }

            // ---- No-break fall-through. ----

            case SEQUENTIAL:
            {
                super.storeAll(outputSequence, mode);
                break;
            }

            case SYNCHRONOUS:
            {
                assert m_outputSequenceProvider != null :
                    "ProxiedIOSequence::storeAll(): m_outputSequenceProvider is null.";
                    
                // In SYNCHRONOUS mode the provider writes straight into the target; a nonzero mode
                // wraps the target in an OutputSequenceDecorator carrying that mode.
                if (mode == 0) {
                    provide(m_queryRuntime, outputSequence);
                }
                else {
                    provide(m_queryRuntime,
                        new OutputSequenceDecorator(outputSequence, mode));
                }
                
                break;
            }

            default:
                assert false :
                    "ProxiedIOSequence::storeAll(): unknown m_mode.";
        }
    }

    // -- Operation: Iteration. --

    public final
    void useIteration(boolean isParallel) throws TLException
    {
        super.useIteration(isParallel);

        // The switch comes after the parent records the iteration kind, so a stream that will be
        // iterated is read through the cache rather than served directly.
        if (m_mode == SYNCHRONOUS) m_mode = ASYNCHRONOUS;
    }

    public
    NodeIterator getIterator()
    {
        // Parallel iteration uses the parent's iterator and leaves the mode untouched.
        if (m_isParallelIterationRequired) {
            return super.getIterator();
        }

        // ---- Streams with iteration are stored in cache. ----

        if (m_mode == SYNCHRONOUS) {
            // Iterating needs cached nodes, so a direct stream falls back to the proxy; the
            // returned ProxyIterator reads m_nodeQueue under m_synchro.
            m_mode = ASYNCHRONOUS;
        }

        return new ProxyIterator();
    }

    // -- Method: Computed at runtime. --

    protected
    void computeTypedValue() throws TLException
    {
        if (m_mode == SYNCHRONOUS) {
            // One Atomizer is created lazily and kept for later calls; it atomizes this sequence
            // as a whole and sets m_actualValue.
            if (m_atomizer == null) {
                m_atomizer = new Atomizer();
            }

            m_actualValue = m_atomizer.atomize(this);
        }
        else super.computeTypedValue();
    }

    // -- Method: Loading. --

    protected
    InputSequence
    loadImpl(String id, int phase, int kind, boolean optional, boolean isAttribute)
    {
        // Any sub-sequence load leaves direct streaming, because children must be read from the
        // cache.
        if (m_mode == SYNCHRONOUS) {
            // ---- Switches m_mode to ASYNCHRONOUS. ----
            m_mode = ASYNCHRONOUS;
        }

        // Only phase 7 with kind 0, 1, 4 or 8 keeps the sequence unpathed. For example, phase 7
        // with kind 4 changes nothing, while phase 7 with kind 2, or phase 6 with any kind, sets
        // m_isPathed for good, after which storeTypedValue reports an error for non-empty typed
        // values.
        if (! m_isPathed) {
            if (phase == 7) {
                switch (kind) {

                    case 0:
                    case 1:
                    case 4:
                    case 8:
                        break;
                        
                    default:
                        m_isPathed = true;
                }
            }
            else m_isPathed = true;
        }

        return new SubSequence(this, id, phase, kind, optional, isAttribute);
    }

    public
    void notify(Priority priority, TLException exception) throws TLException
    {
        // Delegates the decision about the notification to the filter model.
        m_filterModel.checkNotification(priority, exception);
    }

    public
    QNameTable getNameTable()
    {
        // This is null on instances built by the copy constructor.
        return m_nameTable;
    }

    // == SAX Implementation for Document Structure. == 

    public
    void identify(final CharArrayReference uri,
        final PropertyAccessor propertyAccessor) throws TLException
    {
        // Binds the document identity before any content arrives. If the filter model knows the
        // document, its properties are populated at once under the shared lock. Otherwise the
        // accessor is held for storeElement, with depth -1 meaning the target depth is not yet
        // fixed.
        ensureUniqueId();
        m_uniqueId.setDocumentId(uri);
        m_embeddedProperties = null;
        
        if (m_filterModel != null) {
            com.drabenix.xquery.io.filter.Document document =
                m_filterModel.associate(uri != null ? uri.copy(true) : null);
            if (document != null) {
                synchronized (m_synchro) {
                    if (propertyAccessor != null) {
                        m_propertyModel.populate(propertyAccessor, document);
                    }
                }
            }
            else {
                m_embeddedProperties = propertyAccessor;
                m_embeddedPropertiesDepth = -1;
            }
        }

        // Dropping the cached id makes identify() derive it again from the new document id.
        m_uuid = null;
    }

    // ---- Saves the node identity in the filter model. ----
    
    public
    void identifyNode(final UniqueId uniqueId) throws TLException
    {
        // Only the node-id part of the identity is stored, not the document id.
        m_filterModel.save(uniqueId.getUniqueId());
    }
    
    public
    void storeDocument(final CharArrayReference uri) throws TLException
    {
        m_filterModel.checkDocument(uri);
    }

    public
    void storeDocument(final CharArrayReference uri,
        final PropertyAccessor propertyAccessor) throws TLException
    {
        // Any accessor pending from identify is dropped, because this call supplies the document's
        // properties directly.
        m_embeddedProperties = null;

        if (m_propertyModel != null) {
            // Lookup and population happen under one lock so that a reader on m_synchro never sees
            // the document before its properties are set.
            synchronized (m_synchro) {
                com.drabenix.xquery.io.filter.Document document =
                    m_filterModel.checkDocument(uri);
            
                if (propertyAccessor != null) {
                    m_propertyModel.populate(propertyAccessor, document);
                }
            }
        }
        else {
            m_filterModel.checkDocument(uri);
        }
    }

    public
    void endDocument() throws TLException
    {
        m_filterModel.endDocument();
    }
    
    public
    void storeNamespace(int nodeId, CharArrayReference prefix,
        CharArrayReference uri, int depth,
        final AttributeMarkup attributeMarkup,
        boolean complete) throws TLException
    {
        m_filterModel.checkNamespace(nodeId, prefix, uri, depth,
            attributeMarkup, complete);
    }
    
    public
    void storeAttribute(final int nodeId, final CharArrayReference prefix,
        final QName name, final CharArrayReference value, final int depth,
        final TypeAnnotation typeAnnotation,
        final AttributeMarkup attributeMarkup, final boolean complete)
            throws TLException
    {
        // An absent prefix must be passed as null; an empty reference is rejected when assertions
        // are enabled.
        assert m_filterModel != null :
            "ProxiedIOSequence::storeAttribute(): m_filterModel is null.";
        
        assert prefix == null || prefix.length() > 0 :
            "ProxiedIOSequence::storeAttribute(): prefix is invalid.";
        
        m_filterModel.checkAttribute(nodeId, prefix, name, value, depth, typeAnnotation,
            attributeMarkup, complete);
    }

    public
    void storeBinary(final int nodeId, final CharArrayReference contentType,
        final byte[] data, final int off, final int len, final int depth,
        final boolean complete) throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeBinary(): m_filterModel is null.";

        m_filterModel.checkBinary(nodeId, contentType, data, off, len, depth,
            complete);
    }

    public
    void storeCData(final int nodeId, final CharArrayReference data,
        final int depth, final boolean complete) throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeCData(): m_filterModel is null.";

        m_filterModel.checkCData(nodeId, data, depth, complete);
    }

    public
    void storeComment(final int nodeId, final CharArrayReference data,
        final int depth, final boolean complete) throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeComment(): m_filterModel is null.";
        
        m_filterModel.checkComment(nodeId, data, depth, complete);
    }

    public
    void storeElement(final int nodeId, final CharArrayReference prefix,
        final QName name, final int depth, ElementAnnotation
        elementAnnotation, final boolean isEmpty) throws
        TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeElement(): m_filterModel is null.";

        assert prefix == null || prefix.length() > 0 :
            "ProxiedIOSequence::storeElement(): invalid prefix.";

        // The first element after identify fixes the target depth. Elements at that depth get a
        // copy of their annotation filled from the pending accessor, deeper elements pass through
        // unchanged, and the first shallower element drops the accessor. For example, depths 1, 2,
        // 1, 0 give populated, unchanged, populated, then dropped.
        if (m_embeddedProperties != null) {
            if (m_embeddedPropertiesDepth < 0)
                m_embeddedPropertiesDepth = depth;

            if (m_embeddedPropertiesDepth > depth) {
                m_embeddedProperties = null;
            }
            else if (m_embeddedPropertiesDepth == depth) {
                // One annotation object is reused for every matching element, so the instance
                // passed to checkElement is overwritten by the next match.
                if (m_elementAnnotation == null)
                    m_elementAnnotation = new ElementAnnotation();
                else
                    m_elementAnnotation.reset();
                    
                if (elementAnnotation != null) {
                    m_elementAnnotation.copy(elementAnnotation);
                }
                
                elementAnnotation = m_elementAnnotation;
                m_propertyModel.populate(m_embeddedProperties, elementAnnotation);
            }
        }

        m_filterModel.checkElement(nodeId, prefix, name, depth, elementAnnotation,
            isEmpty);
    }

    public
    void storeElement(final int nodeId, final CharArrayReference prefix,
        final QName name, final int depth, ElementAnnotation
        elementAnnotation, final Attributes attributes, final boolean
        isEmpty) throws TLException
    {
        // The element is stored first so the attributes that follow attach to it through the same
        // node id.
        storeElement(nodeId, prefix, name, depth, elementAnnotation, 
            isEmpty);

        attributes.store(this, nodeId);
    }

    public
    void storePI(final int nodeId, final CharArrayReference target,
        final CharArrayReference value, final int depth,
        final CharArrayReference separator, final boolean complete) throws
        TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storePI(): m_filterModel is null.";

        m_filterModel.checkPI(nodeId, target, value, depth, separator, complete);
    }

    public
    void storeText(final int nodeId, final CharArrayReference data,
        final int depth, final boolean complete) throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeText(): m_filterModel is null.";

        // A text node of zero length in element or document content is deleted (a text node
        // standing alone is kept): empty particles are held back until the node has content.
        int open = m_openText;
        // m_openText counts the characters of an unfinished text node, or is -1. For example, an
        // incomplete "" from -1 gives 0 and is skipped, then a complete "ab" is passed on and
        // resets the count to -1. A lone complete "" at depth 0 from -1 is passed on, while the
        // same call at depth 2 is skipped. After an earlier "ab" particle, a closing "" is passed
        // on because open is 2.
        m_openText = complete ? -1 : Math.max(open, 0) + data.length();
        if (data.length() == 0 && open <= 0 && (!complete || depth > 0 || open == 0))
            return;
        m_filterModel.checkText(nodeId, data, depth, complete);
    }

    public
    void storeWhiteSpace(final int nodeId, final CharArrayReference data,
        final int depth, final boolean complete) throws TLException
    {
        // Whitespace goes straight to the filter model without touching m_openText, so it neither
        // opens nor closes the pending text count.
        m_filterModel.checkWhiteSpace(nodeId, data, depth, complete);
    }

    public
    void storeXMLDeclaration(final int nodeId, final CharArrayReference version,
        final CharArrayReference encoding, final CharArrayReference standalone,
        final CharArrayReference markup) throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeXMLDeclaration(): m_filterModel is null.";

        m_filterModel.checkXMLDeclaration(nodeId, version, encoding,
            standalone, markup);
    }

    public
    void storeDocTypeDeclaration(final int nodeId, final CharArrayReference name,
        final CharArrayReference publicId, final CharArrayReference systemId,
        final DocTypeMarkup markup, final boolean complete)
            throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeDocTypeDeclaration(): m_filterModel is null.";

        m_filterModel.checkDocTypeDeclaration(nodeId, name, publicId, systemId,
            markup, complete);
    }
    
    // == XQUERY Implementation for Atomization. == 
    
    /**
     * Typed value processor.
     *
     * @exception TLException if the value cannot be stored.
     */
    public
    void storeTypedValue(final TypedValue typedValue) throws TLException
    {
        assert m_filterModel != null :
            "ProxiedIOSequence::storeTypedValue(): m_filterModel is null.";

        // Empty typed values are ignored. On a pathed sequence a non-empty value is reported as a
        // static error through the runtime, and if error() returns instead of throwing, the value
        // is still handed to the filter model.
        if (! typedValue.isEmpty()) {
            if (m_isPathed) {
                m_queryRuntime.error(
                    StaticException.baseOfPathInvalid(m_lexical,
                        m_lexical));
            }

            m_filterModel.checkTypedValue(typedValue);
        }
    }

    // == Implementation for Property Association. == 
    
    public final
    void associate(final PropertyModel propertyModel)
    {
        // A null argument restores the default model, so this method never leaves m_propertyModel
        // null.
        m_propertyModel = propertyModel != null ? propertyModel : m_defaultPropertyModel;
    }

    // == Factory. == 
    
    public static
    ProxiedIOSequence create(final QueryRuntime queryRuntime)
    {
        // The runtime's schema definition is cast to GenericSchemaDefinition, so any other kind
        // raises ClassCastException. The result is a SEQUENTIAL instance.
        final SchemaDefinition schemaDefinition =
            queryRuntime.getVirtualQueriable().getSchemaDefinition();

        return new ProxiedIOSequence(queryRuntime,
            (GenericSchemaDefinition) schemaDefinition);
    }
    
    // == Implementation for Type Annotation. == 
    
    public final
    void annotate(final QueryRuntime queryRuntime, final int typeId)
    {
        // An unknown type id leaves the current typed value as it is. Otherwise the old value is
        // released, and a new one is built for the component's basic type and annotated with the
        // component only when its type id differs from the component's id.
        SchemaComponent schemaComponent = queryRuntime.getInScopeSchemas().get(typeId);
        
        if (schemaComponent != null) {
            if (m_typedValue != null) {
                m_typedValue.release();
                m_typedValue = null;
            }

            m_typedValue =
                TypedValueFactory.typedValueFor(schemaComponent.getBasicType());

            if (m_typedValue.getTypeId() != schemaComponent.getUniqueId()) {
                m_typedValue.annotate(schemaComponent);
            }
        }
    }
    
    // == Implementation. == 
    
    /**
     * The provision event: interface OutputSequenceProvider target.
     */

    protected
    void provide(final QueryRuntime queryRuntime,
        final OutputSequence outputSequence) throws TLException
    {
        // Both SYNCHRONOUS storeAll and the proxy thread deliver through this hook, so an override
        // changes both paths.
        m_outputSequenceProvider.provide(queryRuntime, outputSequence);
    }

    protected final
    CharArrayReference identify()
    {
        // The document id bound by identify(uri, ...) takes precedence. Without it, or when it
        // equals NULL_REFERENCE, a "urn:xquery:streaming:" URN built from a time-based UUID is
        // generated and cached until identify(uri, ...) clears it.
        if (m_uniqueId != null && m_uniqueId.getDocumentId() != null) {
            m_uuid = m_uniqueId.getDocumentId();
        }
        
        if (m_uuid == null || CharArrayReference.NULL_REFERENCE.equals(m_uuid)) {
            m_uuid = new UnsyncStringBuffer().append("urn:xquery:streaming:").append(UUID.createTimeBased().update(null, true));
        }

        return m_uuid;
    }

    /**
     * The proxy writes into this object itself, so its store* methods are the receiving end of the
     * provider's events.
     */
    protected
    OutputSequence getConsumerSequence() { return this; }

    /**
     * Start the proxy thread.
     */

    protected
    void startProxy()
    {
        // The first call creates the runnable, and later calls stop the previous thread, which
        // also clears the cache, and reuse the same runnable. The thread name includes this
        // object's toString.
        if (m_proxy != null) {
            terminateCurrentProxy();
        }
        else {
            m_runnable = new ProxyRunnable();
        }

        m_proxy =
            XQueryThreadPool.getInstance().get("stream-thread-" + this, m_runnable);

        m_proxy.start();
    }

    /**
     * Terminates the current proxy thread.
     */

    protected final
    synchronized void terminateCurrentProxy()
    {
        if (m_proxy != null) {
            // The thread is interrupted at most once, and only if it is alive and not already
            // interrupted. The loop then joins until it has ended; an interrupt of the calling
            // thread during the join turns into QueryTerminatedException.
            boolean interrupted = false;

            if (m_proxy.isAlive() && ! m_proxy.isInterrupted()) {
                interrupted = false;
            }
            else {
                interrupted = true;
            }
            
            while (m_proxy.isAlive()) {
                if (! interrupted) {
                    m_proxy.interrupt();
                    interrupted = true;
                }

                try {
                    if (m_proxy.isAlive())
                        m_proxy.join();
                }
                catch (InterruptedException e) {
                    throw new QueryTerminatedException();
                }
            }
            
            // Cached content from the stopped run is dropped so the next proxy starts from empty.
            clear();
        }
    }

    /**
     * Proxy runnable.
     */

    protected
    class ProxyRunnable
        implements Runnable
    {
        /**
         * The proxy thread gets its own QueryRuntimeProxy around the consumer's runtime; since the
         * runnable is reused, this wrapper lives across restarts.
         */
        private final QueryRuntime m_proxyRuntime;

        /**
         * @see java.lang.Runnable
         */
        
        public
        ProxyRunnable()
        {
            m_proxyRuntime = new QueryRuntimeProxy(m_queryRuntime);
        }

        /**
         * @see java.lang.Runnable
         */

        public
        void run()
        {
            assert m_outputSequenceProvider != null :
                "ProxyRunnable::run(): m_outputSequenceProvider is null.";

            // set marks a run ended by QueryTerminatedException; such a run skips setComplete. A
            // TLException is recorded for next() or end() to rethrow, and the stream is still
            // marked complete.
            boolean set = false;
            try {
                if (m_outputSequenceProvider.isAggregated()) {
                    provide(m_proxyRuntime, getConsumerSequence());
                }
                else {
                    while (m_outputSequenceProvider.next(m_proxyRuntime)) {
                        provide(m_proxyRuntime, getConsumerSequence());
                    }
                }
            }
            catch (TLException tlException) {
                m_tlException = tlException;
            }
            catch (QueryTerminatedException e) {
                set = true;
            }
            finally {
                if (! set) {
                    try {
                        setComplete();
                    }
                    catch (Exception e) {
                        // A failure of setComplete is swallowed; the assertion expects that a
                        // TLException was already recorded in that case.
                        assert m_tlException != null :
                            "ProxyRunnable::run(): exception not bound.";
                    }
                }
            }
        }
    }

    /**
     * Proxy iterator.
     */

    private
    class ProxyIterator
        implements NodeIterator
    {
        /** The current node being iterated. */
        private Node m_node;

        /** The current sub-iteration position. */
        private int m_position;
        
        /** The recursive context the position refers to. */
        private Node m_context;

        /**
         * @see NodeIterator
         */

        public
        boolean nextNode(final OutputSequence outputSequence) throws TLException
        {
            // Everything runs under the shared lock, since the proxy thread fills the same queue.
            // For a recursive current node, content is fetched by position, with the counter
            // restarted per context; for example, context A gives positions 0, 1, 2 and a switch
            // to B starts again at 0. Otherwise the queue is stepped forward.
            synchronized (m_synchro) {
                if ((m_current != null) && m_current.isRecursive()) {
                    // ---- Restarts the position on a new context. ----
                    if (m_current != m_context) {
                        m_context = m_current;
                        m_position = 0;
                    }

                    m_node =
                        m_nodeQueue.contentAt(getCachedStorageState(),
                            outputSequence, m_current, m_position++);
                }
                else {
                    Node previous = m_node;

                    m_node =
                        m_nodeQueue.nextContentNode(getCachedStorageState(),
                            outputSequence, m_current, true);

                    // Stepping forward must never hand back the same node twice in a row.
                    assert previous == null || previous != m_node;
                }
            }

            return m_node != null;
        }

        public
        NodeId getPosition() throws TLException
        {
            // Null before the first node and after the last.
            return m_node != null ? m_node.getNodeId() : null;
        }
        
        public
        void resetSequence() throws TLException
        {
            // Resetting is not supported; with assertions disabled the call does nothing.
            assert false :
                "This implementation is predicated on a lack of sequence reset.";
        }
     }

    // ---------------------------------------------------------------------------------------------

    protected static
    class SubSequence extends FilteredInputSequence
    {
        /**
         * A child sequence built from its parent's cached content, which is why nothing happens in
         * start(). Deeper loads nest further SubSequences.
         */
        protected
        SubSequence(FilteredInputSequence inputSequence, String location, int kind, int phase,
            boolean isTerminal, boolean isAttribute)
        {
            super(inputSequence, location, kind, phase, isTerminal, isAttribute);
        }

        public
        void start() { }
        
        public
        InputSequence loadImpl(final String id, final int phase,
            final int kind, boolean optional, boolean isAttribute)
        {
            return new SubSequence(this, id, phase, kind, optional, isAttribute);
        }
    }

    private static
    int estimateNodeCount(final GenericSchemaDefinition schemaDefinition)
    {
        // Allows twice the schema's node count, for example 10 nodes gives 20, and 2 with no
        // schema. Counts of 2^30 or more overflow the shift and give a negative or zero size.
        return schemaDefinition != null ? schemaDefinition.getNodeCount() << 1 : 2;
    }
}
