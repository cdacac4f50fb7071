package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.XQueryGenerated;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

/**
 * Stores an attribute with a static or dynamic name into an XML sequence.
 */
public class StoreAttribute
    extends
        Store
{

    /**
     * Creates a StoreAttribute operation.
     * 
     * @param expression  the maximal XQuery expression that contains the
     *                    tree of physical plan operators. This variable is used
     *                    to delegate error events.
     * @param prefix  the static prefix to bind to the namespace.
     * @param qName  the static QName to map the attribute to.
     * @param value     the physical plan operator producing the value for the 
     *                  nodes this operator stores.
     * @param type  the type annotation of the attribute or null.
     * @param complete  true if the input will produce a complete sequence
     *                  in a single getNext() call;  false otherwise.
     */
    public StoreAttribute(
        XQueryExpression   expression,
        CharArrayReference prefix,
        int                qName,
        Provider           value,
        SequenceType       type,
        boolean            complete)
    {
        // A static name is resolved once in the preamble from m_staticName. The dynamic-name
        // fields stay null, which store() uses to pick its path.
        super(expression, value, complete);
        m_isNameStatic  = true;
        m_staticPrefix = prefix;
        m_staticName   = qName;
        m_type       = type;
    }

    /**
     * Creates a StoreAttribute operation.
     * 
     * @param expression  the maximal XQuery expression that contains the
     *                    tree of physical plan operators. This variable is used
     *                    to delegate error events.
     * @param name  the dynamic name to map the attribute to.
     * @param value     the physical plan operator producing the value for the 
     *                  nodes this operator stores.
     * @param type      the type annotation of the attribute or null.
     */
    public StoreAttribute(
        XQueryExpression  expression,
        Provider          name,
        Provider          value,
        SequenceType      type)
    {
        // A dynamic-name attribute is always treated as complete.
        super(
            expression,
            value,
            true);
        m_isNameStatic   = false;
        m_dynamicName = name;
        m_type         = type;
    }

    /** {@inheritDoc} */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        QName qName =
            nameTable.get("http://www.rainingdata.com/xquery/physical-plan", STORE_ATTRIBUTE);
        outputSequence.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }

    /** {@inheritDoc} */
    public void setup(CompilerCache compilerCache) {
        super.setup(compilerCache);
        // Variables holding the resolved name, prefix and type annotation between the preamble and
        // the per-value store code.
        m_firstPassVar  = VarReference.create(Utility.QNAME, compilerCache);
        m_prefixVar     =
            VarReference.create(Utility.CHAR_ARRAY_REFERENCE, compilerCache);
        m_castAsStringVar  = new VarReference(XMLTypes.XS_STRING);
        // The status variable exists only for non-singleton values. Later code tests it for null
        // to decide whether to reset or emit it.
        if (!m_provider.isSingleton()) {
            m_statusVar =
                VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
        }
        m_typeVar =
            VarReference.create(XMLIO.TYPE_ANNOTATION, compilerCache);
    }

    /** {@inheritDoc} */
    public final short getStackUsage() {
        return 64;
    }

    /** {@inheritDoc} */
    public final short getStackNetUsage() {
        return 0;
    }

    /** {@inheritDoc} */
    public ByteCodeOutputStream preamble(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // A static prefix is copied into a new CharString. Otherwise null is stored, which leaves
        // a dynamic name to supply the prefix.
        if (m_staticPrefix != null) {
            stream.newObject(Utility.CHAR_STRING);
            // Stack:  prefix
            stream.write(ByteCode.DUP);
            // Stack:  prefix  prefix
            stream.push(m_staticPrefix);
            // Stack:  prefix  prefix  staticPrefix
            stream.invoke(Utility.CHAR_STRING_CONSTRUCTOR);
            // Stack:  prefix
        } else {
            stream.push((Object)null);
        }
        // Stack:  prefix
        stream.store(m_prefixVar);
        // Stack:
        if (m_dynamicName == null) {
            // A static name is fetched once from the generated class by its index. For a dynamic
            // name the variable starts null, which marks the first pass in store().
            stream.load(XQueryClassInstance.THIS);
            // Stack:  this
            stream.checkCast(getLexicalForm(), XQueryGenerated.CLASS);
            // Stack:  classInstance
            stream.push(m_staticName);
            // Stack:  classInstance  extendedIdx
            stream.invoke(XQueryGenerated.GET_QNAME);
            // Stack:  qName
        } else {
            stream.push((Object)null);
        }
        // Stack:  qName
        stream.store(m_firstPassVar);
        // Stack:
        if (m_statusVar != null) {
            // Clears the status so the first value of a non-singleton sequence goes through the
            // deferred attribute start.
            stream.push(false);
            // Stack:  boolean
            stream.store(m_statusVar);
            // Stack:
        }
        // A type annotation is built from the type's unique id. Without a type, null is stored and
        // the attribute is untyped.
        if (m_type != null) {
            stream.load(XQueryClassInstance.DYNAMIC_INDEX);
            // Stack:  dynamic
            stream.push(m_type.getTypeComponent().getUniqueId());
            // Stack:  dynamic  typeUniqueId
            stream.invoke(ItemTypeFactory.CREATE_TYPE_ANNOTATION);
            // Stack:  typeAnnotation
        } else {
            stream.push((Object)null);
        }
        // Stack:  typeAnnotation
        stream.store(m_typeVar);
        // Stack:
        return stream;
    }

    /** {@inheritDoc} */
    public ByteCodeOutputStream store(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // Registers this step for its preamble, so the name, prefix, status and type variables are
        // initialized before the store code runs.
        compilerCache.addInitializer(this);
        boolean isSingleton = m_provider.isSingleton();

        // Compute the QName if dynamic:
        int deferredNull = 0;
        // For a non-singleton value, the dynamic name is computed only while m_firstPassVar is
        // still null. Once the name is stored there, the leap skips recomputation for later
        // values.
        int firstPassLeap = 0;
        if (m_dynamicName != null) {
            if (!isSingleton) {
                // Only compute the name on the first pass through the
                // attribute values.
                // Stack:
                stream.load(m_firstPassVar);
                // Stack:  attributeNode
                stream.write(ByteCode.IFNONNULL);
                // Stack:
                firstPassLeap = stream.leap();
                // Stack:
            }
            //
            // Evaluate the first component of the attribute name
            //
            if (isSingleton) {
                // These stack shuffles move the name provider's state above the value's state
                // before setupQName, whatever the mix of singleton and iterated name and value.
                // The exact sequence depends on how many slots each side occupies.
                if (m_dynamicName.isSingleton()) {
                    stream.write(ByteCode.SWAP);
                    // Stack:  prefer
                } else {
                    stream.write(ByteCode.DUP_X2);
                    stream.write(ByteCode.POP);
                    // Stack:  prefer
                }
            } else {
                if (m_dynamicName.isSingleton()) {
                    stream.write(ByteCode.DUP2_X1);
                    stream.write(ByteCode.POP2);
                    stream.write(ByteCode.DUP_X2);
                    // Stack:  prefer iter iter
                } else {
                    stream.write(ByteCode.DUP2_X2);
                    stream.write(ByteCode.POP2);
                    stream.write(ByteCode.DUP2_X2);
                    // Stack:  prefer spc spc
                }
            }
            // Stack:  prefer iter iter singleton
            // Stack:  prefer spc spc singleton
            deferredNull = setupQName(
                compilerCache, stream, m_dynamicName, false);
            // Stack:  prefer
            stream.store(m_firstPassVar);
            // Stack:  
            stream.store(m_prefixVar);
            // Stack:
            if (deferredNull != 0) {
                // On the empty-name path of an iterated value, the value's extra slot is dropped
                // before rejoining.
                if (!m_provider.isSingleton()) {
                    stream.write(ByteCode.POP);
                    // Stack:
                }
                stream.land(deferredNull);
                // Stack:
            }
            if (!isSingleton) {
                stream.land(firstPassLeap);
            }
            // Stack:
        }
        // The remaining -1 means there is no empty-value leap. It is set only for a non-singleton
        // value.
        int emptyLeap = -1;
        if (!isSingleton) {
            // Stack:
            stream.write(ByteCode.IFEQ);
            // Stack:
            emptyLeap = stream.leap();
            // Stack:
            int deferredLeap = -1;
            // Only the first chunk uses the status variable. It emits an attribute start before
            // the first value, and later chunks skip that step.
            if (!m_isSubsequentChunk) {
                // Use the deferred mechanism if this is the first chunk
                stream.load(m_statusVar);
                // Stack:  status
                stream.write(ByteCode.IFEQ);
                // Stack:
                deferredLeap = stream.leap();
                // Stack:
            }
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  sequence
            compilerCache.pushNodeCounter(stream);
            // Stack:  sequence  nodeCounter
            stream.load(m_prefixVar);
            // Stack:  sequence  nodeCounter  prefix
            stream.load(m_firstPassVar);
            // Stack:  sequence  nodeCounter  prefix  qNameIterator
            stream.getStatic(DynamicUtility.SPACE_FIELD);
            // Stack:  sequence  nodeCounter  prefix  qNameIterator  spaceStr
            compilerCache.pushDepth(stream);
            // Stack:  sequence  nodeCounter  prefix  qNameIterator  spaceStr
            //         depth
            stream.load(m_typeVar);
            // Stack:  ...  typeAnnotation
            stream.push((Object)null);
            // Stack:  ...  typeAnnotation  index
            stream.push(false);
            // Stack:  ...  typeAnnotation  index  boolean
            storeAttribute(compilerCache, stream);
            // Stack:  
            stream.land(deferredLeap);
            // The status is raised after the first value, so the deferred start is emitted once
            // per sequence.
            stream.increment(m_statusVar, 1);
            // Stack:  
            stream.invoke(XMLTypes.GET_TYPED_VALUE);
            // Stack:  valueEnumeration
            castToString(compilerCache, stream, m_provider, m_castAsStringVar);
            // Stack:  xsi:String
        } else {
            // xsi:String
            castToString(compilerCache, stream, m_provider, m_castAsStringVar);
            // Stack:  xsi:String
            if (m_isSubsequentChunk) {
                // Stack:  xsi:String
                stream.write(ByteCode.DUP);
                // Stack:  xsi:String  xsi:String
                stream.invoke(XMLTypes.IS_EMPTY);
                // Stack:  xsi:String  boolean
                stream.write(ByteCode.IFNE);
                // Stack:  xsi:String
                int deferredLeap = stream.leap();
                // In a subsequent chunk, an empty singleton string starts the attribute with no
                // text. Otherwise it is replaced by the shared empty string, so the final store
                // below always receives a string.
                stream.load(XQueryClassInstance.OUTPUT_INDEX);
                // Stack:  xsi:String  sequence
                compilerCache.pushNodeCounter(stream);
                // Stack:  xsi:String  sequence  nodeCounter
                stream.load(m_prefixVar);
                // Stack:  xsi:String  sequence  nodeCounter  prefix
                stream.load(m_firstPassVar);
                // Stack:  xsi:String  sequence  nodeCounter  prefix  qName
                stream.getStatic(DynamicUtility.SPACE_FIELD);
                // Stack:  xsi:String  sequence  nodeCounter  prefix  qName
                //         spaceStr
                compilerCache.pushDepth(stream);
                // Stack:  xsi:String  sequence  nodeCounter  prefix  qName
                //         spaceStr  depth
                stream.load(m_typeVar);
                // Stack:  xsi:String  sequence  nodeCounter  prefix  qName
                //         spaceStr  depth  typeAnnotation
                stream.push((Object)null);
                // Stack:  xsi:String  sequence  nodeCounter  prefix  qName
                //         spaceStr  depth  typeAnnotation  index
                stream.push(false);
                // Stack:  xsi:String  sequence  nodeCounter  prefix  qName
                //         spaceStr  depth  typeAnnotation  index  boolean
                storeAttribute(compilerCache, stream);
                // Stack:  xsi:String
                stream.write(ByteCode.GOTO);
                // Stack:  xsi:String
                int deferredLeap2 = stream.leap();
                stream.land(deferredLeap);
                stream.write(ByteCode.POP);
                stream.getStatic(DynamicUtility.EMPTY_FIELD);
                // Stack:  xsi:String
                stream.land(deferredLeap2);
            } else {
                // Stack:  xsi:String
                stream.write(ByteCode.DUP);
                // Stack:  xsi:String  xsi:String
                stream.invoke(XMLTypes.IS_EMPTY);
                // Stack:  xsi:String  boolean
                stream.write(ByteCode.IFEQ);
                // Stack:  xsi:String
                stream.leap();
                // An empty string is replaced with the shared empty constant before the common
                // store.
                stream.write(ByteCode.POP);
                stream.getStatic(DynamicUtility.EMPTY_FIELD);
                // Stack:  xsi:String
                stream.land();
            }
        }
        // void or string
        stream.load(XQueryClassInstance.OUTPUT_INDEX);
        // Stack:  void/string  sequence
        stream.write(ByteCode.SWAP);
        // Stack:  sequence  void/string
        compilerCache.pushNodeCounter(stream);
        // Stack:  sequence  void/string  nodeCounter
        stream.write(ByteCode.SWAP);
        // Stack:  sequence  nodeCounter  void/string
        stream.load(m_prefixVar);
        // Stack:  sequence  nodeCounter  void/string  prefix
        stream.write(ByteCode.SWAP);
        // Stack:  sequence  nodeCounter  prefix  void/string

        stream.load(m_firstPassVar);
        // Stack: sequence nodeCounter prefix void/string qNameIterator
        stream.write(ByteCode.SWAP);
        // Stack: sequence nodeCounter prefix qNameIterator void/string

        compilerCache.pushDepth(stream);
        // Stack: sequence nodeCounter prefix qNameIterator void/string depth
        stream.load(m_typeVar);
        // Stack:  ...  typeAnnotation
        stream.push((Object)null);
        // Stack:  ...  typeAnnotation  index
        stream.push(isSingleton && isComplete());
        // Stack:  ...  typeAnnotation  index  boolean
        storeAttribute(compilerCache, stream);
        // Stack:  void
        if (!isSingleton) {
            // Stack:  void
            stream.write(ByteCode.GOTO);
            // Stack:
            m_provider.takeControl(stream);
            // Stack:  boolean
            stream.land(emptyLeap);
            // Stack:
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  sequence
            compilerCache.pushNodeCounter(stream);
            // Stack:  sequence  nodeCounter
            stream.load(m_prefixVar);
            // Stack:  sequence  nodeCounter  prefix
            stream.load(m_firstPassVar);
            // Stack:  sequence  nodeCounter  prefix  qName
            stream.getStatic(DynamicUtility.EMPTY_FIELD);
            // When the loop is exhausted, one more call with an empty string ends the attribute.
            // It passes isComplete() as the end flag.
            compilerCache.pushDepth(stream);
            // Stack:  sequence  nodeCounter  prefix  qName  string depth
            stream.load(m_typeVar);
            // Stack:  ...  typeAnnotation
            stream.push((Object)null);
            // Stack:  ...  typeAnnotation  index
            stream.push(isComplete());
            // Stack:  ...  typeAnnotation  index  boolean
            storeAttribute(compilerCache, stream);
            // Stack:  void
            stream.write(ByteCode.POP);
            // Stack:
            if (m_dynamicName != null) {
                // remove the name object off the stack
                stream.write(m_dynamicName.isSingleton() ? ByteCode.POP : ByteCode.POP2);
                // Stack:
            }
        }
        // For a dynamic name, m_firstPassVar is cleared at the end so the next evaluation
        // recomputes the name. A non-singleton name also needs its leftover state popped on the
        // deferred-null path.
        if (m_dynamicName != null) {
            // Clean up the stack for a non-singleton name and clear
            // m_firstPassVar.
            if (!m_dynamicName.isSingleton()) {
                stream.write(ByteCode.GOTO);
                int deferredLeap = stream.leap();
                stream.land(deferredNull);
                // Stack:
                stream.write(ByteCode.POP2);
                if (!isSingleton) {
                    stream.write(ByteCode.POP);
                }
                stream.land(deferredLeap);
            }
            stream.push((Object)null);
            stream.store(m_firstPassVar);
        }
        return stream;
    }

    /** {@inheritDoc} */
    protected final int getNodeType() {
        return 2;
    }

    /** {@inheritDoc} */
    protected void afterEmpty(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        m_provider.reset(compilerCache, stream);
        if (m_statusVar != null) {
            // Stack:
            stream.push(false);
            // Stack:  boolean
            stream.store(m_statusVar);
            // Stack:
        }
    }

    /**
     * Marks that this is a subsequent chunk in the content sequence.
     */
    public final void markAsSubsequentChunk() {
        m_isSubsequentChunk = true;
    }

    /**
     * Casts a provider to its canonical string representation if its
     * type is not an xsi:String.  Otherwise, no action is performed.
     * 
     * @param compilerCache  the CompilerCache holding class resources.
     * @param stream  the ByteCodeOutputStream receiving bytecodes.
     * @param provider  the Provider to cast.
     * @param xsiStringVar  the VarReference to hold the result.
     */
    public static void castToString(
        CompilerCache      compilerCache,
        ByteCodeOutputStream  stream,
        Provider           provider,
        VarReference       xsiStringVar)
    {
        // The cast is skipped when the provider's type is already a subtype of the string type, so
        // string values pass through unchanged.
        if (!(AnalysisTools.subClassOf(
            provider.getType(),
            48,
            StaticContext.getInstance())))
        {
            // The result variable is allocated lazily on first use, then shared by later casts
            // through the same VarReference.
            if (!xsiStringVar.isInitialized()) {
                xsiStringVar.allocate(
                        compilerCache, 48);
            }
            // Stack:  void/xsi:anyAtomic
            stream.load(xsiStringVar);
            // Stack:  void/xsi:anyAtomic  stringVar
            stream.write(ByteCode.DUP_X1);
            // Stack:  stringVar  void/xsi:anyAtomic  stringVar
            stream.write(ByteCode.SWAP);
            // Stack:  stringVar  stringVar  void/xsi:anyAtomic
            stream.invokeXQueryCast(provider.getLexicalForm());
            // Stack:  stringVar
        }
    }

    /**
     * Set by markAsSubsequentChunk(). It switches store() off the deferred first-value start.
     */
    protected boolean m_isSubsequentChunk;
    private final SequenceType m_type;

    private VarReference m_firstPassVar;
    private VarReference m_prefixVar;
    private VarReference m_statusVar;
    private VarReference m_castAsStringVar;
    private VarReference m_typeVar;

    /** True if the name is static;  false if it is dynamic. */
    protected boolean m_isNameStatic;
    /** Static name prefix if m_isNameStatic is true. */
    protected CharArrayReference m_staticPrefix;
    /**
     * Index to the static QName to map the attribute to.  
     * It is only meaningful if m_isNameStatic is true.
     */
    protected int m_staticName;
    /** Dynamic name computation if m_isNameStatic is false. */
    protected Provider m_dynamicName;

    private static final String STORE_ATTRIBUTE = "store-attribute";
}
