package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.TransientClassInfo;
import com.drabenix.xquery.codegen.TransientMethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;

/**
 * The ModuleCall class provides access to extension functions implemented in pure Java within an
 * XQuery module.
 */
public class ModuleCall
        extends AbstractCall {

    /**
     * XQueryModule instance containing the implementation for the function.
     */
    private final XQueryModule m_xqueryModule;

    /**
     * QName of the function being called.
     */
    private final QName m_name;

    /**
     * Arguments to this function call in one provider-like wrapper per argument.
     */
    private final ArgumentConverter[] m_argumentConverters;

    /**
     * Provider to access a result wrapper for this function call.
     */
    private final ArgumentConverter m_returnMethod;

    /**
     * The input mode for this call.
     */
    private int m_inputMode;

    /**
     * True if this <code>ModuleCall</code> is stateful.
     */
    private final boolean m_isStateful;

    /**
     * MethodInfo for the <code>Method</code> encapsulated by this <code>ModuleCall</code>. This
     * provides access to the <code>Method</code> while generating code.
     */
    private final MethodInfo m_methodInfo;

    /**
     * Flags extensibility of this external function call.
     */
    private final int m_extensibilityType;

    /**
     * Reference to the local variable used to save the module instance during
     * initialization.
     */
    private VarReference m_moduleVar;

    /**
     * Reference to the local variable used to save the state instance during initialization.
     */
    private VarReference m_stateVar;

    /**
     * Reference to the local boolean status variable.
     */
    private VarReference m_statusVar;

    /**
     * Variable arrays of arguments of the function.
     */
    private VarReference[] m_argumentsVar;

    /**
     * Initialize ModuleCall. Direct composition is not requested.
     *
     * @param statement       containing statement identifier and position for diagnostics.
     * @param module          implementation object for this function.
     * @param argumentWrapper initialized array of ResultWrappers for all arguments for this call.
     * @param descriptor      implementation details of the function represented by this
     *                        <code>ModuleCall</code>.
     * @param isStateful      indicates this function is stateful.
     * @param type            set the type.
     */
    public ModuleCall(XQueryExpression statement, XQueryModule module,
                      ArgumentConverter[] argumentWrapper, JavaSequenceType type, int inputMode,
                      FunctionDescriptor descriptor, boolean isStateful, int extensibilityType) {
        // The shorter constructor never requests direct composition.
        this(statement, module, argumentWrapper, type, inputMode, descriptor, isStateful,
             extensibilityType, false);
    }

    /**
     * Initialize ModuleCall.
     *
     * @param statement       containing statement identifier and position for diagnostics.
     * @param module          implementation object for this function.
     * @param argumentWrapper initialized array of ResultWrappers for all arguments for this call.
     * @param type            return type of the function.
     * @param descriptor      implementation details of the function represented by this
     *                        <code>ModuleCall</code>.
     * @param isStateful      indicates this function is stateful.
     */
    public ModuleCall(XQueryExpression statement, XQueryModule module,
                      ArgumentConverter[] argumentWrapper, JavaSequenceType type, int inputMode,
                      FunctionDescriptor descriptor, boolean isStateful, int extensibilityType,
                      boolean isDirectComposable) {
        // The descriptor must be non-null, because it is dereferenced before any field is set.
        super(statement, descriptor.getImplementor(), descriptor.getImplementation());
        m_xqueryModule = module;
        m_name = descriptor.getName();
        m_argumentConverters = argumentWrapper;
        m_returnType = type;
        m_inputMode = inputMode;
        // The return converter is built with this call as its owner. createMethodInfo below
        // depends on it, so this line must run first.
        m_returnMethod = type.getBindingMethod().getConverter(type, this, false);
        m_isStateful = isStateful;
        // Must come after m_isStateful and m_returnMethod are set, because createMethodInfo reads
        // both to shape the parameter list.
        m_methodInfo = createMethodInfo();
        m_setsEntryPoint = true;
        m_extensibilityType = extensibilityType;
        if (isDirectComposable) {
            // Direct composition is recorded on the return converter, not on this node.
            // isDirectComposition() asks the converter.
            m_returnMethod.markAsDirectComposition();
        }
    }

    /**
     * Render representation of this plan node for encoding. Add the implementation name to the
     * Physical serialization.
     *
     * @param tags     QNameTable in use for encoding.
     * @param stream   for serialization.
     * @param depth    of the rendered element.
     */
    public void render(QNameTable tags, OutputSequence stream, int depth)
            throws TLException {
        int count = 0;
        // The counter starts at zero and is pre-incremented, so the element gets id 1 and the
        // attributes get ids 2 to 4. Attributes use depth + 1.
        QName tag = tags.get("http://vendor.example/xquery/physical-plan", "module-call");
        stream.storeElement(++count, Physical.NAMESPACE_PREFIX, tag, depth,
                            null, true);
        tag = tags.get(null, "function");
        CharArrayReference value = new CharString(m_implementation);
        stream.storeAttribute(++count, null, tag, value, depth + 1, null, null, true);
        tag = tags.get(null, "is-reset-required");
        value = XSBoolean.getBoolean(isResetRequired());
        stream.storeAttribute(++count, null, tag, value, depth + 1, null, null, true);
        tag = tags.get(null, "id");
        // The id is the identity hash of this node, so it is not stable across runs.
        value = new XSInteger(hashCode());
        stream.storeAttribute(++count, null, tag, value, depth + 1, null, null, true);

    }

    /**
     * Initialize the internal variables used to provide state for this provider.
     *
     * @param cache for compiled information.
     */
    public void setup(CompilerCache cache) {
        super.setup(cache);
        // Every variable is allocated here, so setup must run before preamble, render and cleanUp,
        // which load them.
        m_resultVar = VarReference.create(JavaLang.OBJECT, cache);
        m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        m_returnMethod.setup(cache);
        if (m_isStateful) {
            // The state variable exists only for stateful calls. Code using m_stateVar must check
            // m_isStateful first.
            m_stateVar = VarReference.create(JavaLang.OBJECT, cache);
        }
        // If this calls a non-static function or has state, as a matter of
        // pratice we won't assume we can dispatch on the base class.
        if (!m_methodInfo.isStatic() || m_isStateful) {
            // This condition must stay the same as the one in preamble. Otherwise m_moduleVar is
            // loaded without having been allocated.
            m_moduleVar = VarReference.create(XQueryModule.CLASS, cache);
        }
    }

    /**
     * Return the inputSequence which provide node values. Only return nodes.
     *
     * @return the InputSequence which provides node values.
     */
    public Source getOrigin() {
        // Non-node results expose no origin.
        return (m_returnType.isNode() ? this : null);
    }

    //--- Methods to support byte code generation. ---//

    /**
     * Provide the number of stack elements required to hold state needed by the
     * process framework. During the pre-amble and process methods additional values
     * will be needed on top of this to set up and call the process method.
     *
     * @return the number of stack elements required.
     */
    public final short getStackUsage() {
        // Two slots per argument plus a fixed six. For example, 3 arguments give 6 + 6 = 12.
        return ((short) (6 + (m_argumentConverters.length << 1)));
    }

    /**
     * Get the number of stack elements returned by this code snippet.
     *
     * @return the number of stack elements returned.
     */
    public final short getStackNetUsage() {
        // Arguments are consumed and two values are left, the result and its status. For example,
        // 3 arguments give 2 - 3 = -1.
        return ((short) (2 - m_argumentConverters.length));
    }

    /**
     * Generate code to support execution and composition of this
     * <code>ModuleCall</code>.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
        // Initialize the variables used for interleaved operation.
        stream.push(null);
        // The result starts as null and the status as true, before any call has run.
        stream.store(m_resultVar);
        stream.push(true);
        stream.store(m_statusVar);

        // Setup in case we're being used indirectly.
        m_returnMethod.preamble(cache, stream);

        // If this call takes a result as an argument, create the result sequence here.
        if (isSequenceReturn() && m_returnMethod.isPassedByReference() &&
                !m_returnMethod.isDirectComposition()) {
            // When the function fills a result passed in by reference, that sequence is created
            // once here, not on each render. The 7 passed below is the self axis.
            m_returnMethod.reference(cache, stream);
            stream.dup();
            stream.push(getLexicalForm());
            stream.push(7);
            stream.push(m_inputMode);
            stream.push(isResetRequired());
            stream.invoke(InputSequence.CREATE);
            // Called with no metareference set. The extra reference left by dup is popped below.
            includeMetaNodes(stream, null);
            if (isIterated()) {
                useIterable(cache, stream);
            }
            // Pop the result of include.
            stream.pop();
        }

        // If we have a member function or are stateful, fetch the module instance.
        if (!m_methodInfo.isStatic() || m_isStateful) {
            assert (m_moduleVar != null) :
                    "ModuleCall::preamble(): m_moduleVar should have been initialized.";
            // The module is fetched by its target namespace from the dynamic context and cached
            // for render and cleanUp.
            stream.load(XQueryClassInstance.DYNAMIC_INDEX);
            stream.push(m_xqueryModule.getTargetNamespace());
            stream.invoke(BaseContext.FETCH_MODULE);
            stream.store(m_moduleVar);
        }

        if (m_isStateful) {
            assert(m_stateVar != null) :
                    "ModuleCall::preamble(): m_stateVar should have been initialized.";
            assert(m_moduleVar != null) :
                    "ModuleCall::preamble(): m_moduleVar should have been initialized.";
            // A stateful call begins its state here. cleanUp passes that state back to END, so
            // BEGIN and END always come in pairs for stateful calls.
            stream.load(m_moduleVar);
            stream.checkCast(getLexicalForm(), BuiltInModule.CLASS);
            stream.load(XQueryClassInstance.DYNAMIC_INDEX);
            stream.push(getLexicalForm());
            // The function name is interned in the static name table, and its unique id identifies
            // the function to BEGIN.
            stream.push(StaticContext.getInstance().getNameTable().add(m_name).getUniqueId());
            stream.invoke(BuiltInModule.BEGIN);
            stream.store(m_stateVar);

        }

        return stream;
    }

    /**
     * Render the code to invoke the java function and wrap the result.
     *
     * @param cache  holds compile-time mappings.
     * @param stream code container to use for the generated code.
     * @return the container with the code for the call.
     */
    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream) {

        // Registers this call so its initializer runs when the generated class is initialized.
        cache.addInitializer(this);

        // Check whether we need to rearrange the stack.
        int consExtras = 0;
        // Counts how many values have to go beneath the already pushed arguments: the instance
        // receiver, the state and the result reference.
        if (!m_methodInfo.isStatic()) {
            consExtras++;
        }
        if (m_isStateful) {
            consExtras++;
        }
        boolean isResult = m_returnMethod.isPassedByReference();
        if (isResult) {
            consExtras++;
        }
        if (consExtras > 0) {
            // If the function call has greater than two arguments,
            // store the extra arguments in local variables.
            if (m_argumentConverters.length > 2) {
                rearrangeStackInMemory(cache, stream, !m_methodInfo.isStatic(), m_isStateful,
                                       isResult);
            } else {
                rearrangeStackInCode(cache, stream, !m_methodInfo.isStatic(), m_isStateful, isResult,
                                     m_argumentConverters.length);
            }
        }

        // A sequence passed by reference is restarted before each call, so the function writes
        // from the beginning.
        if (isResult && isSequenceReturn() && !m_returnMethod.isDirectComposition()) {
            m_returnMethod.reference(cache, stream);
            stream.invoke(InputSequence.START);
        }

        // Invoke the function.
        stream.invoke(m_methodInfo);

        // Wrap the returned value and initialize the wrapper.
        m_returnMethod.render(cache, stream);

        // If direct composition is used, skip remainder of the run method.
        if (!m_returnMethod.isDirectComposition()) {
            // Store the resulting value into a local variable
            if (!isSingleton()) {
                // Non-singleton results are cast to InputSequence because NEXT and RESET are
                // invoked on them later.
                stream.checkCast(getLexicalForm(), InputSequence.CLASS);
                stream.store(m_resultVar);
                // When the result is not passed by reference, initialize the returned
                // sequence here.
                if (!isResult) {
                    // When the function returns its own sequence, the sequence is wrapped and
                    // started on every call, because each call produces a new instance.
                    initialize(cache, stream, getInputMode());
                    // Initialize access to previous result instances.
                    initializeLocalReferences(stream, cache);
                    // Reset the input of this provider before processing begins.
                    m_returnMethod.reference(cache, stream);
                    stream.invoke(InputSequence.START);
                }
            } else {
                stream.store(m_resultVar);
            }

            // The entry point is placed after the result is stored, so re-entry resumes with a
            // valid m_resultVar.
            setEntryPoint(stream, cache);

            // Load the result and, for sequences, record the status of the first item.
            stream.load(m_resultVar);
            if (!isSingleton()) {
                // Stack: result, result, status, status. One status is stored for pushStatus and
                // the other is left for the caller, together with the result.
                stream.dup();
                stream.invoke(InputSequence.NEXT);
                stream.dup();
                stream.store(m_statusVar);
            }
        }

        // Initialize any argument providers so that they can all be reprocessed.
        for (int arg = 0; arg < m_argumentConverters.length; arg++) {
            // Argument providers are reset after each call so they can be read again on the next
            // evaluation.
            m_argumentConverters[arg].getProvider().reset(cache, stream);
        }

        return stream;
    }

    /**
     * Cleanup after this provider is done.
     *
     * @param cache  holds compile-time mappings.
     * @param stream code container to use for the generated code.
     */
    public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream) {
        // Clean up Any Direct Composition that is going on.
        m_returnMethod.cleanUp(cache, stream);
        // If we're using the state, dispatch on it.
        if (m_isStateful) {
            // Depends on the BEGIN emitted in preamble. The module variable is allocated whenever
            // m_isStateful is true.
            assert(m_stateVar != null) :
                    "ModuleCall::cleanUp(): m_stateVar should have been initialized.";
            stream.load(m_moduleVar);
            stream.checkCast(getLexicalForm(), BuiltInModule.CLASS);
            stream.load(m_stateVar);
            stream.invoke(BuiltInModule.END);
        }
    }

    /**
     * Reset this provider by calling <code>reset</code> on the result item and possibly on the input
     * supports retrieving this result item from the beginning again.
     * <p/>
     * Generate code to reset this ModuleCall.
     *
     * @param cache  holds compile-time mappings.
     * @param stream code container to use for the generated code.
     */
    public void resetProvider(CompilerCache cache, ByteCodeOutputStream stream) {

        // Reset the result when required.
        if (isResetRequired() && (m_returnType.isNode() || !m_returnType.isSingle())) {
            // Singleton non-node results have no sequence to reset. A call that has not run yet
            // (an if branch not taken) has a null result, which is left alone.
            stream.load(m_resultVar);
            int notRun = stream.ifNull();
            stream.load(m_resultVar);
            stream.invoke(InputSequence.RESET); // Reset the result.
            stream.land(notRun);
        }
    }

    /**
     * Get the extensibility type of this function.
     * @return the extensibility type of this function.
     */
    public final int getExtensibilityType() {
        return m_extensibilityType;
    }

    /**
     * Get the input mode of this provider.
     *
     * @return the input mode of this provider.
     */
    public final int getInputMode() {
        return m_inputMode;
    }

    //--- Methods for interaction with the control processor. ---//

    /**
     * Apply the binding for an upstream reference.
     *
     * @param requirement one of the feature constants of Provider.
     */
    public final void require(int requirement) {
        super.require(requirement);

        // Requirement 1 sets the mode to 8 for node results and to 1 otherwise. A mode that is
        // already 1 or 8 is kept.
        if (requirement == Provider.GET_TYPED_VALUE) {
            if ((m_inputMode != 1) &&
                    (m_inputMode != 8)) {
                if (m_returnType.isNode()) {
                    m_inputMode = 8;
                } else {
                    m_inputMode = 1;
                }
            }
        } else if (requirement == Provider.STORE_ALL) {
            // Request mode 0 sets the mode to 0 for node results and to 1 otherwise. A mode that
            // is already 1 or 8 is kept.
            if ((m_inputMode != 1) &&
                    (m_inputMode != 8)) {
                if (m_returnType.isNode()) {
                    m_inputMode = 0;
                } else {
                    m_inputMode = 1;
                }
            }
        }
    }

    //--- Methods to support indirected access to a field from a parent bean. ---//

    /**
     * Create indirected access to this field.
     *
     * @param stream  holds compiled code.
     * @param cache for compile-time mappings.
     */
    public void reference(ByteCodeOutputStream stream, CompilerCache cache) {
        m_returnMethod.reference(cache, stream);
    }

    //--- Methods to support indirected operation by a dependent reference. ---//

    /**
     * Render code to provide the result status. Intended for use with getEntryPoint.
     *
     * @param stream holds compiled code.
     * @param cache  for compile-time mappings.
     */
    protected void pushStatus(CompilerCache cache, ByteCodeOutputStream stream) {
        stream.load(m_statusVar);
    }

    /**
     * Create a refinement on the current level which is permitted to run from within composition.
     *
     * @param row       source of diagnostic information.
     * @param axis      axis of the step.
     * @param included  List of <code>MetaReference</code>s whose values are included in this
     * <code>Reference</code>.
     * @param type      the type qualification (intrinsic type, SequenceType, schemaElement, etc.) of
     * the result of this expression step.
     * @param inputMode desired input mode.
     * @return a direct reference.
     */
    protected ChildReference directImpl(XQueryExpression row, int axis, int inputMode,
                                        MetaReferenceSet included, int type) {
        // Only sequence-returning node calls can be refined directly.
        assert (isSequenceReturn() && m_returnType.isNode()) :
                "JavaCall::direct(): function does not return nodes!";
        AbstractReference result;
        // Results passed by reference are reached through Reference. Returned sequences use
        // LocalReference, which binds its own local slot.
        if (m_returnMethod.isPassedByReference()) {
            result = new Reference(row, axis, included, this, type, inputMode, false);
        } else {
            result = new LocalReference(row, axis, included, this, type, inputMode, false);
        }
        return result;
    }

    /**
     * Create a self-axis reference to the result of this call.
     */
    protected Provider getSelfAxisIndirect(XQueryExpression statement, int inputMode, int type) {
        AbstractReference result;
        // 7 is the self axis.
        if (m_returnMethod.isPassedByReference()) {
            result =
                    new Reference(getLexicalForm(), 7,
                                                   getIncluded(), this, type, inputMode, true);
        } else {
            result =
                    new LocalReference(getLexicalForm(), 7,
                                                        getIncluded(), this, type, inputMode,
                                                        true);
        }
        return result;
    }

    /**
     * Return if this <code>ModuleCall</code> is a direct composition.
     *
     * @return true if this <code>ModuleCall</code> is a direct composition.
     */
    public final boolean isDirectComposition() {
        return m_returnMethod.isDirectComposition();
    }

    /**
     * Provide access to the constructed MethodInfo.
     *
     * @return construct MethodInfo for the <code>Method</code> being executed here.
     */
    private MethodInfo createMethodInfo() {
        // Format the arguments types for this method.

        int noArguments = m_argumentConverters.length;
        if (m_isStateful) {
            noArguments++;
        }
        // The Java parameter order is state first, then the result by reference, then the declared
        // arguments. This matches the order rearrangeStackInCode places values beneath the
        // arguments. For example, a stateful call with two arguments and a result by reference has
        // 4 parameters.
        if (m_returnMethod.isPassedByReference()) {
            noArguments++;
        }

        // The method is resolved on the runtime class of the module instance.
        Class module = m_xqueryModule.getClass();
        Class[] arguments = new Class[noArguments];

        int location = 0;
        if (m_isStateful) {
            arguments[location] = Object.class;
            location++;
        }
        if (m_returnMethod.isPassedByReference()) {
            arguments[location] = m_returnMethod.getConversionClass().fetchClass();
            location++;
        }

        for (int arg = 0; arg < m_argumentConverters.length; arg++) {
            arguments[location] = m_argumentConverters[arg].getConversionClass().fetchClass();
            location++;
        }

        return new TransientMethodInfo(new TransientClassInfo(module), getImplementation(),
                                       arguments, m_returnMethod.getConversionClass().fetchClass());
    }

    /**
     * Store the arguments beyond the first two in local variables, rearrange the stack and
     * reload them.
     *
     * @param cache    holds compile-time state mappings.
     * @param stream   code container to which this rearrangement is to be applied.
     * @param isStatic true if the module instance must be pushed.
     * @param isState  true if there is a state reference to prepare.
     * @param isResult true if there is a result reference to prepare.
     */
    private void rearrangeStackInMemory(CompilerCache cache, ByteCodeOutputStream stream,
                                        boolean isStatic, boolean isState, boolean isResult) {
        // Store the extra arguments in local storage.
        int remaining = m_argumentConverters.length - 2;
        // Variables are allocated only on the first render and reused afterwards.
        if (m_argumentsVar == null) {
            m_argumentsVar = new VarReference[remaining];
            for (int arg = 0; arg < m_argumentsVar.length; arg++) {
                // Slot i holds the type of the i-th argument counted from the end, because the
                // stores pop the last argument first.
                m_argumentsVar[arg] = VarReference.create(m_argumentConverters[(m_argumentConverters.
                        length - arg - 1)].getConversionClass(), cache);
            }
        }

        // Store the extra arguments in local variables.
        for (int count = 0; count < remaining; count++) {
            stream.store(m_argumentsVar[count]);
        }

        // Only the first two arguments remain on the stack, so a maximum of 2 is passed.
        rearrangeStackInCode(cache, stream, isStatic, isState, isResult, 2);

        // Reload all of the extra arguments.
        for (int count = remaining - 1; count >= 0; count--) {
            // Reloaded in reverse store order, so the arguments return in their original order.
            stream.load(m_argumentsVar[count]);
        }
    }

    /**
     * Rearrange the arguments within explicit code.
     *
     * @param cache    holds compile-time state mappings.
     * @param stream   code container to which this rearrangement is to be applied.
     * @param isStatic true if the module instance must be pushed.
     * @param isState  true if there is a state reference to prepare.
     * @param isResult true if there is a result reference to prepare.
     * @param maxStore maximum number of stack arguments to move the pushed values beneath.
     */
    private void rearrangeStackInCode(CompilerCache cache, ByteCodeOutputStream stream,
                                      boolean isStatic, boolean isState, boolean isResult,
                                      int maxStore) {
        byte[] storeCode;
        // Repack the stack.
        if (maxStore >= 2) {
            // Move the pushed value beneath the top two arguments.
            storeCode = TWO_ARG_OPCODES;
        } else if (maxStore == 1) {
            // Move the pushed value beneath the top argument.
            storeCode = ONE_ARG_OPCODES;
        } else {
            // We don't have to move anything.
            storeCode = ZERO_ARG_OPCODES;
        }
        // Push each extra value and move it beneath the arguments.
        if (isStatic) {
            stream.load(m_moduleVar);
            // Casts to the concrete module class so the virtual invoke of m_methodInfo verifies.
            stream.checkCast(getLexicalForm(), new TransientClassInfo(m_xqueryModule.getClass()));
            stream.write(storeCode);
        }
        if (isState) {
            stream.load(m_stateVar);
            stream.write(storeCode);
        }
        if (isResult) {
            m_returnMethod.reference(cache, stream);
            stream.write(storeCode);
        }
    }

    /**
     * Initialize access from this call to its results.
     *
     * @param cache     holds compile-time mappings.
     * @param stream    code container to use for the generated code.
     * @param inputMode the desired input mode for this sequence.
     */
    protected void initialize(CompilerCache cache, ByteCodeOutputStream stream,
                              int inputMode) {
        // Initialized the result list.
        stream.load(m_resultVar);
        stream.dup();
        stream.push(getLexicalForm());
        // The axis is 3 here, unlike the 7 used for results passed by reference in preamble.
        stream.push(3);
        stream.push(inputMode);
        stream.push(isResetRequired());
        stream.invoke(InputSequence.CREATE);
        includeMetaNodes(stream, null);
        if (isIterated()) {
            useIterable(cache, stream);
        }

        // Pop the result of include.
        stream.pop();
    }

    /**
     * Opcodes (dup_x2, pop) that move a pushed value beneath the top two stack arguments.
     */
    private static final byte[] TWO_ARG_OPCODES = {
        91, 87
    };

    /**
     * Opcode (swap) that moves a pushed value beneath the top stack argument.
     */
    private static final byte[] ONE_ARG_OPCODES = {
        95
    };

    /**
     * No opcodes are needed when there are no stack arguments.
     */
    private static final byte[] ZERO_ARG_OPCODES = {};
}
