/*
 * Plans and emits bytecode for one function-call argument. It wraps a Provider, checks how many
 * values arrive against an occurrence indicator and what type they have against an ItemType, and
 * hands the function either one typed value or a proxy input sequence. optimize runs first and may
 * replace this step with a specialised subclass or switch on a just-pop mode. render then emits
 * code that runs each time the provider produces a value; it uses a status flag to remember
 * whether a value was already seen and takeControl to go back for more. preamble emits the setup
 * of the proxy and flags held in the variables render allocates, and cleanUp ends the proxy.
 * checkArgumentType is the runtime hook that generated code calls when a dynamic type check was
 * requested.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.MultiValueSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.filter.FilteredInputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.Store;

import java.util.List;

/**
 * The simplest implementation of an argument.
 */
public class Argument extends AbstractProvider {
    /**
     * Bit flags for m_source. Only the SOURCE_WSDL bit is tested, in checkArgumentType, where it
     * is passed to ItemType.matches.
     */
    public static final int SOURCE_UDF = 1;
    public static final int SOURCE_WSDL = 2;
    /**
     * Lexical form of the function being called
     */
    protected final XQueryExpression m_functionLexical;

    /**
     * The parameter of this argument
     */

    protected Provider m_provider;

    /**
     * the type of this argument
     */
    protected ItemType m_itemType;

    /**
     * The occurrence indicator
     */
    protected int m_occurrenceIndicator;

    /**
     * True if the parameter value is a singleton
     */
    protected boolean m_isSingleton;
    /**
     * Set by optimize when the provider's value can be handed on as it is. render then only pops
     * the flag on the stack, and isProxied reports false.
     */
    private boolean m_justPop;
    /**
     * Access mode passed to InputSequence.CREATE and rendered as the mode attribute. The
     * constructor maps modes 0, 1 and 8 onto provider requirements.
     */
    private int m_inputMode;
    /**
     * When set, setup allocates m_itemTypeVar, preamble fills it and saveInProxy calls
     * checkArgumentType on each value. It must be set through requireDynamicTypeCheck before setup
     * runs, because setup reads it only once.
     */
    private boolean m_isDynamicSequenceCheckRequired;

    private boolean m_doNotOptimize;
    /**
     * Error codes raised by the generated code when the provider yields fewer or more values than
     * the occurrence indicator allows.
     */
    protected final String m_tooFewErrorCode;
    protected final String m_tooManyErrorCode;
    /**
     * Bit set of SOURCE_UDF and SOURCE_WSDL. optimize copies it onto any specialised argument
     * because the copy constructor does not carry it.
     */
    protected int m_source;

    /**
     * Optional static type of the argument expression. If it cannot be multiple, optimize treats
     * the provider as yielding at most one value.
     */
    private SequenceType m_argumentStaticType;
    /**
     * Local variable holding the argument value or its proxy sequence.
     */
    protected VarReference m_localIndex;
    /**
     * Boolean local recording whether the provider already delivered a value in the current pass.
     * The verify methods set it on the first value and clear it on exit, so the next evaluation
     * starts fresh.
     */
    private VarReference m_statusIndex;
    /**
     * Allocated only for node item types, by getProxy. It makes the proxy get cleared once per
     * pass; preamble and resetProvider set it back to false.
     */
    private VarReference m_resetIndex;
    /**
     * Holds the runtime ItemType rebuilt from its unique id in initSequenceType, and is read by
     * verifySequenceType.
     */
    private VarReference m_itemTypeVar;

    /**
     * Names of the element and attributes written by the plan-rendering render method.
     */
    private static final CharArrayReference LOCAL_NAME =
            new CharString("argument");
    private static final CharArrayReference MODE_ATTRIBUTE_NAME =
            new CharString("mode");
    private static final CharArrayReference SINGLETON_ATTRIBUTE_NAME =
            new CharString("singleton");
    private static final CharArrayReference TYPE_ATTRIBUTE_NAME =
            new CharString("type");

    public static final ClassInfo CLASS = new ClassInfo(Argument.class);
    /**
     * Descriptor the generated code uses to call checkArgumentType. Its parameter classes must
     * stay in step with that method's signature.
     */
    public static final MethodInfo CHECK_ARGUMENT_TYPE =
            new MethodInfo(CLASS, "checkArgumentType",
                    new Class[]{DynamicContext.class, String.class, String.class, InputSequence.class,  // functionName, argumentName
                            ItemType.class, boolean.class, int.class}, void.class);


    /**
     * Instantiates a new Argument.
     *
     * @param functionExpression The calling function reference.
     * @param lexicalForm        The argument expression.
     * @param provider           The argument provider.
     * @param sequenceType       The expected argument type.
     * @param inputMode          The input access mode.
     */
    public Argument(XQueryExpression functionExpression, XQueryExpression lexicalForm, Provider provider, SequenceType sequenceType, int inputMode) {
        this(functionExpression, lexicalForm, provider, sequenceType.getItemType(), sequenceType.getOccurrenceIndicator(), inputMode);
    }

    /**
     * Instantiates a new Argument.
     *
     * @param functionExpression The calling function reference.
     * @param lexicalForm        The argument expression.
     * @param provider           The argument expression provider
     * @param type               The expected argument type.
     * @param indicator          The sequence occurrence indicator
     * @param inputMode          The input access mode
     */
    public Argument(XQueryExpression functionExpression, XQueryExpression lexicalForm, Provider provider, ItemType type, int indicator, int inputMode) {
        this(functionExpression, lexicalForm, provider, type, indicator, inputMode, "xq-dynamic-00012", "xq-dynamic-00013");
    }

    /**
     * Creates a new argument.
     *
     * @param functionExpression The calling function reference.
     * @param lexicalForm        The argument expression.
     * @param provider           The argument expression provider
     * @param itemType           The expected argument type
     * @param occurrence         The sequence occurrence indicator
     * @param inputMode          The input access mode
     * @param tooFewErrorCode    The error code that applies to too few values
     * @param tooManyErrorCode   The error code that applies to too many values
     */
    public Argument(XQueryExpression functionExpression, XQueryExpression lexicalForm, Provider provider, ItemType itemType, int occurrence, int inputMode, String tooFewErrorCode, String tooManyErrorCode) {
        super(lexicalForm);
        assert provider != null;
        assert itemType != null;
        // An expression whose length() exceeds 100 is replaced by its reduce(100) form. This is
        // the text the generated error calls report as the function.
        m_functionLexical = functionExpression.length() <= 100 ? functionExpression : functionExpression.reduce(100);
        m_provider = provider;
        m_itemType = itemType;
        m_occurrenceIndicator = occurrence;
        // Only atomic item types with a single occurrence start as singletons; node types go
        // through a proxy sequence. render may change this flag later.
        m_isSingleton = !m_itemType.isNode() && SequenceType.isSingle(m_occurrenceIndicator);
        m_inputMode = inputMode;
        m_tooFewErrorCode = tooFewErrorCode;
        m_tooManyErrorCode = tooManyErrorCode;
        // Mode 0 needs the provider to store whole values, and modes 1 and 8 need typed values.
        // Any other mode adds no requirement.
        switch (inputMode) {
            case 0:
                provider.require(Provider.STORE_ALL);
                break;
            case 1:
            case 8:
                provider.require(Provider.GET_TYPED_VALUE);
                break;
        }
    }

    /**
     * Construct a new argument by copying another argument.
     *
     * @param argument the argument to copy
     */
    public Argument(Argument argument) {
        this(argument.m_functionLexical, argument.getLexicalForm(), argument.m_provider, argument.m_itemType, argument.m_occurrenceIndicator, argument.m_inputMode, argument.m_tooFewErrorCode, argument.m_tooManyErrorCode);
        // The copy starts with the same provider and settings. The dynamic check flag, static type
        // and requirements are carried over here, while m_justPop, m_doNotOptimize and m_source
        // are not.
        m_isDynamicSequenceCheckRequired = argument.m_isDynamicSequenceCheckRequired;
        m_argumentStaticType = argument.m_argumentStaticType;
        inheritRequirements(this, argument);
    }

    /**
     * Writes this argument into a plan tree as an element holding type, mode and singleton
     * attributes one level deeper. The counter i numbers the four stored nodes 1 to 4.
     */
    public void render(QNameTable qNameTable, OutputSequence outputSequence, int level) throws TLException {
        int i = 0;
        QName localName = qNameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        QName modeName = qNameTable.get(null, MODE_ATTRIBUTE_NAME);
        CharString modeValue = new CharString(InputMode.getNameFor(m_inputMode));
        QName singletonName = qNameTable.get(null, SINGLETON_ATTRIBUTE_NAME);
        XSBoolean singletonValue = m_isSingleton ? XSBoolean.TRUE : XSBoolean.FALSE;
        QName typeName = qNameTable.get(null, TYPE_ATTRIBUTE_NAME);
        CharString typeValue = new CharString(m_itemType.toString());
        outputSequence.storeElement(++i, Physical.NAMESPACE_PREFIX, localName, level, null, true);
        outputSequence.storeAttribute(++i, null, typeName, typeValue, level + 1, null, null, true);
        outputSequence.storeAttribute(++i, null, modeName, modeValue, level + 1, null, null, true);
        outputSequence.storeAttribute(++i, null, singletonName, singletonValue, level + 1, null, null, true);
    }

    public void setup(CompilerCache cache) {
        super.setup(cache);
        // m_itemTypeVar exists only when a dynamic check was requested. initSequenceType and
        // verifySequenceType guard on the same flag, so they never touch it otherwise.
        if (m_isDynamicSequenceCheckRequired) {
            m_itemTypeVar = VarReference.create(ItemType.CLASS, cache);
        }
    }

    public final PhysicalStep optimize() {
        PhysicalStep step = this;
        // A provider that is already a singleton is left to render, which handles it directly.
        if (!m_doNotOptimize && !m_provider.isSingleton()) {
            // Three tests in turn decide whether the provider yields at most one value: exactly
            // one, a refinable provider with a single binding, or a static type that cannot be
            // multiple.
            boolean isSingletonProvider = m_provider.isExactlyOne();
            if (!isSingletonProvider) {
                isSingletonProvider = (m_provider.isRefinable()) && ((Refinable) m_provider).isSingleBinding();
            }
            if (!isSingletonProvider) {
                isSingletonProvider = m_argumentStaticType != null && !m_argumentStaticType.mayBeMultiple();
            }

            if (isSingletonProvider) {
                // An untyped provider feeding an atomic parameter needs a cast, so it cannot take
                // the just-pop path.
                boolean needCast = !m_itemType.isNode() && AnalysisTools.isUntyped(m_provider.getType());
                if (m_itemType.isNode() || needCast || AnalysisToolsNov2005.subClassOf(m_provider.getType(), m_itemType.getBasicType())) {
                    // With no cast needed, a parameter that is not required but may be multiple,
                    // and a provider that is not exactly one, the value passes through untouched.
                    // Every other fitting case becomes a SingletonSequenceArgument.
                    if (!needCast && !SequenceType.isRequired(m_occurrenceIndicator) && SequenceType.mayBeMultiple(m_occurrenceIndicator) && !m_provider.isExactlyOne()) {
                        m_justPop = true;
                        if (isResetRequired()) {
                            m_provider.require(Provider.RESET);
                        }
                    } else {
                        step = new SingletonSequenceArgument(this);
                    }
                }
            } else if (!m_provider.isDependent() && previous() == m_provider) {
                //We upgrade the type of this argument to avoid checking at each iteration
                switch (m_occurrenceIndicator) {
                    case -4: {
                        step = new SingletonArgument(this);
                        break;
                    }
                    case -3: {
                        step = new EmptyOrSingleArgument(this);
                        break;
                    }
                    case -2: {
                        if (AnalysisToolsNov2005.subClassOf(m_provider.getType(), getType())) {
                            step = new ArgumentOneOrMore(this);
                        }
                        break;
                    }
                    case -1: {
                        if (AnalysisToolsNov2005.subClassOf(m_provider.getType(), getType())) {
                            step = new ArgumentZeroOrMore(this);
                        }
                        break;
                    }
                    default:
                        // Indicators outside -4 to -1 are rejected here.
                        throw new UnsupportedOperationException();
                }
                ((Argument) step).setSource(m_source);
            }
        }
        // A replacement step still reads from the same provider, so reset and iteration needs are
        // passed on to it.
        if (step != this) {
            if (isResetRequired()) {
                m_provider.require(Provider.RESET);
            }
            if (isIterated()) {
                m_provider.require(Provider.ITERATION);
            }

        }
        return step;
    }

    /**
     * The cast path peaks at six slots: the status, the target twice, the value, the context and
     * the flag. The net usage is zero, so every path leaves the stack as deep as it found it.
     */
    public short getStackUsage() {
        return 6;
    }


    public final short getStackNetUsage() {
        return 0;
    }

    /**
     * Emits start-up code for variables that render allocates, so render must run first. For
     * non-singletons it builds the proxy: a ProxiedIOSequence for nodes or a MultiValueSequence of
     * the basic type for atomics. It wraps that with InputSequence.CREATE and starts it. It then
     * clears the status flag, clears the reset flag if it was allocated, and loads the runtime
     * item type.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
        if (!m_isSingleton) {
            if (m_itemType.isNode()) {
                stream.load(XQueryClassInstance.THIS).
                        load(XQueryClassInstance.DYNAMIC_INDEX).
                        invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME).
                        invoke(ProxiedIOSequence.CREATE);
            } else {
                stream.load(XQueryClassInstance.DYNAMIC_INDEX).
                        push(m_itemType.getBasicType()).
                        invoke(MultiValueSequence.NEW_INSTANCE);
            }
            //Build the input sequence
            stream.
                    store(m_localIndex).
                    load(m_localIndex).
                    push(getLexicalForm()).
                    push(3).
                    push(getInputMode()).
                    push(isResetRequired()).
                    invoke(InputSequence.CREATE).
                    load(m_localIndex);
            includeMetaNodes(stream, null);
            if (isNodeIterationRequired()) {
                useIterable(cache, stream);
            }
            stream.invoke(InputSequence.START);
        }
        //statusIndex initialized
        stream.
                push(false).
                store(m_statusIndex);
        if (m_resetIndex != null) {
            stream.
                    push(false).
                    store(m_resetIndex);
        }

        //Get the argument sequence type
        initSequenceType(stream, cache);
        return stream;
    }

    /**
     * Emits the code run for each value the provider delivers, choosing by whether the provider is
     * a singleton, whether a sequence is expected, and the occurrence indicator. It also settles
     * m_isSingleton, which preamble, cleanUp and getType read afterwards.
     */
    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream) {
        boolean byNode = m_itemType.isNode();
        if (m_provider.isSingleton()) {
            //skip the save and retrieve since we have a single value
            if (m_occurrenceIndicator == -1 || m_occurrenceIndicator == -2 || byNode) {
                //But we have to generate the full code for this
                //Build the virtual input sequence
                getProxy(cache, stream);
                //Get the reference
                stream.load(m_localIndex);
                //Set the value
                stream.dupX1().swap();
                if (m_itemType.isNode()) {
                    stream.invoke(XMLIO.STORE_ATOMIC).dup().invoke(XMLIO.SET_COMPLETE);
                } else {
                    stream.invoke(MultiValueSequence.ADD).dup().invoke(MultiValueSequence.SET_COMPLETE);
                }
                //Start the function
                stream.dup().invoke(InputSequence.NEXT).pop();
                // Clearing the flag makes preamble build the proxy and cleanUp end it.
                m_isSingleton = false;
            } else {
                m_isSingleton = true;
                // For -4, an empty single value raises the too-few error; otherwise only the type
                // is checked.
                if (m_occurrenceIndicator == -4) {
                    stream.dup().invoke(XMLTypes.IS_EMPTY);
                    int jmp = stream.ifEqualToZero();
                    stream.pop();
                    exception(m_tooFewErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
                    stream.land(jmp);
                }
                typeCheck(cache, stream, m_provider);
            }
        } else {
            if (m_occurrenceIndicator == -1 || m_occurrenceIndicator == -2 || byNode) {
                if (m_justPop) {
                    // Just-pop discards the flag on top and leaves the provider's value for the
                    // function as it is.
                    stream.pop();
                    return stream;
                }
                switch (m_occurrenceIndicator) {
                    case -4:
                        verifySequenceExactlyOne(cache, stream, byNode);
                        break;
                    case -3:
                        verifySequenceZeroOrOne(cache, stream, byNode);
                        break;
                    case -2:
                        verifySequenceOneOrMore(cache, stream, byNode);
                        break;
                    case -1:
                        verifySequenceZeroOrMore(cache, stream, byNode);
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            } else {
                //A singleton inside a sequence
                if (m_justPop) {
                    stream.pop().invoke(XMLTypes.GET_TYPED_VALUE);
                    typeCheck(cache, stream, m_provider);
                } else {
                    if (m_occurrenceIndicator == -3) {
                        verifySequenceZeroOrOneSingle(cache, stream);
                    } else if (m_occurrenceIndicator == -4) {
                        verifySequenceExactlyOneSingle(cache, stream);
                    } else {
                        // Other indicators only drop the flag.
                        stream.pop();
                    }
                }
                m_isSingleton = true;
            }
        }
        return stream;
    }

    public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream) {
        // Ends the proxy sequence. A singleton argument has no proxy to end.
        if (!m_isSingleton && m_localIndex != null) {
            stream.load(m_localIndex).invoke(DynamicUtility.SAFE_END);
        }
    }

    public final boolean isVarying() {
        return m_provider.isVarying();
    }

    public final int getExtensibilityType() {
        // A proxied argument reports 0, while a just-pop one reports its provider's value.
        return isProxied() ? 0 : m_provider.getExtensibilityType();
    }

    public final boolean isExactlyOne() {
        return m_provider.isExactlyOne();
    }

    public boolean isSingleton() {
        return m_isSingleton;
    }

    public final int getType() {
        // Proxied node arguments expose the provider's type; anything else exposes the parameter's
        // basic type.
        return !isSingleton() && m_itemType.isNode() ? m_provider.getType() : m_itemType.getBasicType();
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream stream) {
        throw new UnsupportedOperationException();
    }

    public final void resetProvider(CompilerCache cache, ByteCodeOutputStream stream) {
        m_provider.reset(cache, stream);
        // Clearing the reset flag makes the next getProxy clear the node proxy again.
        if (m_resetIndex != null) {
            stream.
                    push(false).
                    store(m_resetIndex);
        }
    }

    public void require(int requirement) {
        super.require(requirement);
        // RESET stays with this step. optimize forwards it to the provider only when a replacement
        // step needs it.
        if (requirement != Provider.RESET) {
            m_provider.require(requirement);
        }
    }

    public Source getOrigin() {
        return m_provider.getOrigin();
    }

    public void addOrigins(List<Source> list) {
        m_provider.addOrigins(list);
    }

    /**
     * Do not optimize this argument.
     */
    public final void doNotOptimize() {
        m_doNotOptimize = true;
    }

    /**
     * Allows rewrite based on static argument type.
     *
     * @param argumentStaticType static type of the argument
     */
    public final void setArgumentStaticType(SequenceType argumentStaticType) {
        m_argumentStaticType = argumentStaticType;
    }

    /**
     * Check argument type
     *
     * @param dynamic  the dynamic context
     * @param function the caller function
     * @param param    the variable name
     * @param argument the argument
     * @param type     the expected type
     * @param atomize  true if item-based
     * @param source   the source
     */

    public static void checkArgumentType(DynamicContext dynamic, String function, String param, InputSequence argument, ItemType type, boolean atomize, int source) throws TLException {
        // Runtime check called from generated code through CHECK_ARGUMENT_TYPE. The sequence's
        // item type, atomized with fnDataItemType when atomize is set, must match the expected
        // type, with the SOURCE_WSDL bit passed to matches. A mismatch is reported as a fatal
        // argument error naming the parameter and function.
        ItemType argItem = argument.getItemType();
        if (atomize) {
            argItem = argItem.fnDataItemType(dynamic, param);
        }
        if (!argItem.matches(type, (source & SOURCE_WSDL) != 0)) {
            dynamic.fatal(DynamicException.argumentError(param, function, argItem.toString(), type.toString()));
        }
    }

    public final void requireDynamicTypeCheck() {
        m_isDynamicSequenceCheckRequired = true;
    }

    public final ItemType getItemType() {
        return m_itemType;
    }

    public final int getOccurrenceIndicator() {
        return m_occurrenceIndicator;
    }

    protected boolean isProxied() {
        // Every argument is proxied unless optimize chose just-pop.
        return !m_justPop;
    }

    protected void getProxy(CompilerCache cache, ByteCodeOutputStream stream) {
        // Allocates the proxy and status locals and registers this argument as a cache
        // initializer. For node item types it also emits code that clears the proxy once per pass,
        // before its first value.
        m_localIndex = VarReference.create(ProxiedIOSequence.CLASS, cache);
        m_statusIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        cache.addInitializer(this);

        if (m_itemType.isNode()) {
            m_resetIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
            stream.load(m_resetIndex);
            // The reset flag is zero on the first value after preamble or resetProvider. It is
            // then incremented, so later values skip the clear.
            int jmpIndex = stream.ifNotEqualToZero();
            stream.increment(m_resetIndex, 1);
            stream.load(m_localIndex).invoke(FilteredInputSequence.CLEAR);
            stream.land(jmpIndex);
        }
    }

    protected void verifySequenceZeroOrOneSingle(CompilerCache cache, ByteCodeOutputStream stream) {
        // Emits the check for an optional single atomic value, with the value on the stack and a
        // flag above it. The first value is atomized, copied, type-checked and stored; a second
        // one raises the too-many error. Each exit pushes the stored value.
        m_localIndex = VarReference.create(m_itemType.getBasicType(), cache);
        cache.addInitializer(this);

        m_statusIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);

        // Status zero means a first value and jumps straight to the store. With status set, a zero
        // flag marks the end, and anything else is a second value.
        stream.load(m_statusIndex);
        int jmpIdx = stream.ifEqualToZero();
        int jmpIdx2 = stream.ifEqualToZero();
        stream.pop();
        exception(m_tooManyErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        stream.land(jmpIdx);
        stream.push(true); // status is true now
        stream.store(m_statusIndex);
        // swap brings the value above the flag; it is atomized and copied before the check.
        stream.swap().invoke(XMLTypes.GET_TYPED_VALUE);
        stream.
                push(true).
                invoke(XMLTypes.COPY_VALUE);
        typeCheck(cache, stream, m_provider);
        stream.store(m_localIndex);
        int jmpTakeover;
        // An exactly-one provider cannot deliver more, so its flag is dropped and control jumps to
        // the exit. Otherwise a non-zero flag hands control back to the provider for the next
        // item.
        if (m_provider.isExactlyOne()) {
            stream.pop();
            jmpTakeover = stream.jumpTo();
        } else {
            jmpTakeover = stream.ifEqualToZero();
            // take over
            stream.takeControl(m_provider);
        }
        // End of input after a stored value: the leftover value is dropped.
        stream.land(jmpIdx2);
        stream.pop();
        stream.land(jmpTakeover);
        //get and exit
        stream.load(m_localIndex);
        stream.
                push(false).
                store(m_statusIndex);
    }


    protected void verifySequenceExactlyOneSingle(CompilerCache cache, ByteCodeOutputStream stream) {
        // Same layout as verifySequenceZeroOrOneSingle, except that a zero flag right after the
        // first value raises the too-few error.
        m_localIndex = VarReference.create(m_itemType.getBasicType(), cache);
        cache.addInitializer(this);

        m_statusIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        stream.load(m_statusIndex);
        int jmpEnd = stream.ifEqualToZero();
        int jmpEmpty = stream.ifEqualToZero();
        exception(m_tooManyErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        stream.land(jmpEnd);
        stream.push(true);
        stream.store(m_statusIndex);
        stream.swap().invoke(XMLTypes.GET_TYPED_VALUE);
        stream.
                push(true).
                invoke(XMLTypes.COPY_VALUE);
        typeCheck(cache, stream, m_provider);
        stream.store(m_localIndex);

        //Exception if we have an empty
        int jmpResume = stream.ifNotEqualToZero();
        exception(m_tooFewErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        // Where jmpResume lands depends on the provider. For an exactly-one provider it lands
        // after the pop, because the branch already consumed the flag and nothing is left to drop.
        if (!m_provider.isExactlyOne()) {
            stream.land(jmpResume);
            // take over
            stream.takeControl(m_provider);
        }
        stream.land(jmpEmpty);
        stream.pop();
        if (m_provider.isExactlyOne()) {
            stream.land(jmpResume);
        }
        stream.load(m_localIndex);
        //get and exit
        stream.
                push(false).
                store(m_statusIndex);
    }

    protected void verifySequenceZeroOrMore(CompilerCache cache, ByteCodeOutputStream stream, boolean byNode) {
        //Build the virtual input sequence
        getProxy(cache, stream);
        int jmpIndex = stream.ifEqualToZero();
        //Retrieve the parameter and inject it here.
        saveInProxy(byNode, stream, cache);
        // An exactly-one provider delivers no second item, so instead of taking control it jumps
        // over the end-of-input pop.
        if (!m_provider.isExactlyOne()) {
            stream.takeControl(m_provider);
            stream.land(jmpIndex);
            stream.pop();
        } else {
            int jmpExit = stream.jumpTo();
            stream.land(jmpIndex);
            stream.pop();
            stream.land(jmpExit);
        }
        stream.load(m_localIndex);
        stream.dup();
        if (m_itemType.isNode()) {
            stream.invoke(XMLIO.SET_COMPLETE);
        } else {
            stream.invoke(MultiValueSequence.SET_COMPLETE);
        }
        stream.dup().invoke(InputSequence.NEXT).pop();//pop false
    }

    protected void verifySequenceOneOrMore(CompilerCache cache, ByteCodeOutputStream stream, boolean byNode) {
        //Build the virtual input sequence
        getProxy(cache, stream);
        //Track in the status whether a value has already been seen
        stream.load(m_statusIndex);
        int jmpStatusSet = stream.ifNotEqualToZero();
        stream.
                push(true).
                store(m_statusIndex);
        // A present first value jumps straight to the save. When the status was already set, a
        // zero flag ends the sequence.
        int jmpNoException = stream.ifNotEqualToZero();
        exception(m_tooFewErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        stream.land(jmpStatusSet);
        int jmpIndex = stream.ifEqualToZero();
        stream.land(jmpNoException);
        //Retrieve the parameter and inject it here.
        saveInProxy(byNode, stream, cache);
        if (!m_provider.isExactlyOne()) {
            stream.takeControl(m_provider);
            stream.land(jmpIndex);
            stream.pop();
        } else {
            int jmpExit = stream.jumpTo();
            stream.land(jmpIndex);
            stream.pop();
            stream.land(jmpExit);
        }
        // Clearing the status lets the next evaluation perform the first-value check again.
        stream.
                push(false).
                store(m_statusIndex).
                load(m_localIndex).
                dup();
        if (m_itemType.isNode()) {
            stream.invoke(XMLIO.SET_COMPLETE);
        } else {
            stream.invoke(MultiValueSequence.SET_COMPLETE);
        }
        stream.dup().invoke(InputSequence.NEXT).pop();//pop false
    }

    protected void verifySequenceExactlyOne(CompilerCache cache, ByteCodeOutputStream stream, boolean byNode) {
        //Build the virtual input sequence
        getProxy(cache, stream);
        //Track in the status whether a value has already been seen
        stream.load(m_statusIndex);
        int jmpStatusSet = stream.ifNotEqualToZero();
        stream.
                push(true).
                store(m_statusIndex);
        int jmpHasValue = stream.ifNotEqualToZero();
        stream.pop();
        exception(m_tooFewErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        stream.land(jmpStatusSet);
        int jmpEnd = stream.ifEqualToZero();
        stream.pop();
        exception(m_tooManyErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        //status bit OK
        stream.land(jmpHasValue);
        //Retrieve the parameter and inject it here.
        saveInProxy(byNode, stream, cache);
        if (!m_provider.isExactlyOne()) {
            stream.takeControl(m_provider);
            stream.land(jmpEnd);
            stream.pop();
        } else {
            int jmpExit = stream.jumpTo();
            stream.land(jmpEnd);
            stream.pop();
            stream.land(jmpExit);
        }
        stream.push(false).
                store(m_statusIndex).
                load(m_localIndex).
                dup();
        if (m_itemType.isNode()) {
            stream.invoke(XMLIO.SET_COMPLETE);
        } else {
            stream.invoke(MultiValueSequence.SET_COMPLETE);
        }
        stream.dup().invoke(InputSequence.NEXT).pop();//pop false
    }

    protected void verifySequenceZeroOrOne(CompilerCache cache, ByteCodeOutputStream stream, boolean byNode) {
        //Build the virtual input sequence
        getProxy(cache, stream);
        //Track in the status whether a value has already been seen
        stream.load(m_statusIndex);
        int jmpStatusSet = stream.ifNotEqualToZero();
        stream.
                push(true).
                store(m_statusIndex);
        int jmpStatusOK = stream.ifNotEqualToZero();
        int jmpNoCheck = stream.jumpTo();
        stream.land(jmpStatusSet);
        int jmpExit = stream.ifEqualToZero();
        stream.pop();
        exception(m_tooManyErrorCode, cache, stream, getLexicalForm(), m_functionLexical);
        stream.land(jmpStatusOK);

        //Retrieve the parameter and inject it here.
        saveInProxy(byNode, stream, cache);
        if (!m_provider.isExactlyOne()) {
            stream.takeControl(m_provider);
        } else {
            // Pushes a placeholder so the stack matches the other exits, where the pop after the
            // status reset removes the leftover value.
            stream.push(null);
        }
        stream.land(jmpNoCheck);
        //reset status
        stream.land(jmpExit);
        stream.
                push(false).
                store(m_statusIndex).
                pop().
                load(m_localIndex).
                dup();
        if (m_itemType.isNode()) {
            stream.invoke(XMLIO.SET_COMPLETE);
        } else {
            stream.invoke(MultiValueSequence.SET_COMPLETE);
        }
        stream.dup().invoke(InputSequence.NEXT).pop();//pop false
    }

    protected boolean isSequenceExpected() {
        // Same condition render uses to choose between a proxy sequence and a single value.
        return m_itemType.isNode() || m_occurrenceIndicator == -1 || m_occurrenceIndicator == -2;
    }

    public int getInputMode() {
        return m_inputMode;
    }

    public void setSource(int source) {
        m_source = source;
    }

    /**
     * Verify the type and raise and error if needed.
     *
     * @param cache    the compiler cache
     * @param stream   the byte code generator stream
     * @param provider the argument provider
     */
    protected void typeCheck(CompilerCache cache, ByteCodeOutputStream stream, Provider provider) {
        // Equal or statically conforming types need only a checkCast for typed providers; untyped
        // or non-conforming types are cast at run time. For example, an untyped provider always
        // takes the cast path unless its type equals the target, in which case nothing is emitted.
        int type = m_provider.getType();
        int target = m_itemType.getBasicType();
        boolean isUntyped = AnalysisTools.isUntyped(type);
        if (type != target && (isUntyped || !AnalysisTools.conformDataType(type, target, StaticContext.getInstance()))) {
            // m_localIndex may already hold the argument's own variable. Only a missing one is
            // created, with the target type.
            if (m_localIndex == null) {
                m_localIndex = VarReference.create(target, cache);
            }
            // load, dupX1 and swap turn value into var, var, value, placing the target variable
            // under the value for invokeXQueryCast.
            stream.
                    load(m_localIndex).
                    dupX1().
                    swap().
                    invokeXQueryCast(getLexicalForm(), true);
        } else if (!isUntyped) {
            stream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(type));
        }
    }

    /**
     * Pre-fetches the sequence type.
     *
     * @param stream the byte code generator stream.
     */
    protected void initSequenceType(ByteCodeOutputStream stream, CompilerCache cache) {
        // The 64-bit unique id is pushed as high and low 32-bit halves and rebuilt at run time;
        // for example, id 0x0000000500000007 pushes 5 then 7.
        if (m_isDynamicSequenceCheckRequired) {
            StaticContext context = StaticContext.getInstance();
            long uid = m_itemType.getUniqueId(context);
            stream.
                    load(XQueryClassInstance.THIS).
                    load(XQueryClassInstance.DYNAMIC_INDEX).
                    invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME).
                    push((int) (uid >>> 32)).
                    push((int) uid).
                    invoke(ItemTypeFactory.GET_FROM_UNIQUE_ID).
                    store(m_itemTypeVar);
        }
    }

    /**
     * Verify the argument type.
     *
     * @param stream the byte code generator stream
     */
    protected void verifySequenceType(ByteCodeOutputStream stream, CompilerCache cache) {
        if (m_isDynamicSequenceCheckRequired) {
            // Each push-and-swap keeps the duplicated value on top while the dynamic context,
            // function text and argument text go beneath it, matching CHECK_ARGUMENT_TYPE's
            // parameter order. The original value stays on the stack, and atomization is requested
            // only for atomic item types.
            stream.dup().
                    load(XQueryClassInstance.DYNAMIC_INDEX).
                    swap().
                    push(m_functionLexical).
                    swap().
                    push(getLexicalForm()).
                    swap().
                    load(m_itemTypeVar).
                    push(!m_itemType.isNode()).
                    push(m_source).invoke(CHECK_ARGUMENT_TYPE);
        }
    }

    private void saveInProxy(boolean byNode, ByteCodeOutputStream stream, CompilerCache cache) {
        // The optional dynamic type check runs first. Node values are then stored whole into the
        // proxy through Store.generateStoreAll, while other values are atomized and appended.
        verifySequenceType(stream, cache);
        if (byNode) {
            stream.
                    load(m_localIndex).
                    push(0);
            Store.generateStoreAll(cache, stream, true);
        } else {
            stream.
                    load(m_localIndex).
                    swap().
                    invoke(XMLTypes.GET_TYPED_VALUE);
            if (m_itemType.isNode()) {
                stream.invoke(XMLIO.STORE_ATOMIC);
            } else {
                stream.invoke(MultiValueSequence.ADD);
            }
        }
    }
}
