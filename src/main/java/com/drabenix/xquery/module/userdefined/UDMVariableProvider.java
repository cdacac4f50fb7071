package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ClassInstance;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.GlobalVariables;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.dynamic.XQueryGenerated;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.AbstractCall;

/**
 * This class is a provider that returns the value of global variables in a module. This provider
 * only applies to variables that have values bound to them in the VariableDefinition.
 */
public class UDMVariableProvider extends AbstractCall {

    /** This is the XQueryModule containing the variable. */
    private final XQueryModule m_xqueryModule;

    /** This is the name of the variable that is being referenced. */
    private QName m_variableName;

    /**
     * This is the input mode of the sequence. Input mode is a measure of how we will access and
     * process the values in the sequence.
     */
    protected int m_inputMode;

    /**
     * This is set initially so that we know that this instance of UDMVariableProvider is the
     * initial reference of the variable provider.
     */
    private boolean m_isInitialReference;

    /** This is the boolean flag recording whether the variable's value has already been fetched. */
    private VarReference m_hasFunctionBeenCalled;

    /** This holds the module fetched from the dynamic context. */
    private VarReference m_moduleVar;

    /**
     * This constructor creates a variable provider bound to a variable and an XQueryModule.
     * 
     * @param lexicalImplementor  The node at the top of the backing UDM tree.
     * @param implementor  The runtime class of the global variable.
     * @param implementation  The name of the initialization method of the variable.
     * @param returnType  The type of the global variable.
     * @param functionName  The name of the global variable.
     * @param xqueryModule  The module containing the global variable.
     */
    protected UDMVariableProvider(
        XQueryExpression lexicalImplementor,
        Class<?> implementor,
        String implementation,
        SequenceType returnType,
        QName functionName,
        XQueryModule xqueryModule)
    {
        super( lexicalImplementor, implementor, implementation );
        m_returnType = returnType;
        // A variable is modelled as a call with no arguments.
        m_arguments = new Provider[0];
        m_variableName = functionName;
        m_xqueryModule = xqueryModule;
        m_setsEntryPoint = true;
        // The instance built by UDMVariable is the initial reference; copies made by indirect()
        // clear this flag.
        m_isInitialReference = true;
    }

    /**
     * This copy constructor creates a non-initial reference from another UDMVariableProvider.
     * 
     * @param udmVariableProvider  The UDMVariableProvider that is being used to copy the
     *                             information into this container.
     */
    private UDMVariableProvider(UDMVariableProvider udmVariableProvider) {
        super(
            udmVariableProvider.getLexicalForm(),
            udmVariableProvider.getImplementor(),
            udmVariableProvider.getImplementation());
        m_returnType = udmVariableProvider.m_returnType;
        m_arguments = udmVariableProvider.m_arguments;
        m_variableName = udmVariableProvider.m_variableName;
        m_xqueryModule = udmVariableProvider.m_xqueryModule;
        // Copies share the argument array and module with the source, and only the
        // initial-reference flag differs.
        m_isInitialReference = false;
        m_setsEntryPoint = true;
    }

    /**
     * This method records physical information about a UDMVariableProvider into an OutputSequence.
     * 
     * @see com.drabenix.xquery.plan.physical.Provider#render(QNameTable, OutputSequence, int)
     */
    @Override
    public void render(QNameTable dict, OutputSequence output, int depth) throws TLException {
        QName physicalName =
            dict.get("http://www.vendor.example/xquery/physical-plan", "module-variable"); //$NON-NLS-1$ //$NON-NLS-2$
        QName nameAttr = dict.get(null, "function"); //$NON-NLS-1$
        output.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            physicalName,
            depth,
            null,
            true);
        output.storeAttribute(
            2,
            null,
            nameAttr,
            new CharString(m_implementation),
            depth + 1,
            null,
            null,
            true);
    }

    /**
     * This method declares the local variables required to access and reference the global
     * variable in the module.
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#setup(com.drabenix.xquery.codegen.CompilerCache)
     */
    @Override
    public void setup(CompilerCache cache) {
        super.setup(cache);
        // A singleton result is held in a variable of the item's basic type; otherwise the result
        // is a proxied input sequence that is filled when the value is fetched.
        if (isSingleton()) {
            m_resultVar =
                VarReference.create(m_returnType.getBasicType(), cache);
        } else {
            m_resultVar =
                VarReference.create(ProxiedIOSequence.CLASS, cache);
        }

        // This flag makes the value fetch in render() run at most once per execution.
        m_hasFunctionBeenCalled =
            VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);

        m_moduleVar = VarReference.create(XQueryModule.CLASS, cache);
    }

    /**
     * This method invokes the code for calling the getter method to get the module from the
     * current Dynamic Context. It then determines whether or not the return value of the global
     * variable is a singleton or a sequence and creates the correct variable that will store the
     * value returned frm the getter method.
     * 
     * @param cache The compiler cache.
     * @param byteCodeOutputStream The byte code output stream for writing byte code.
     * 
     * @return ByteCodeOutputStream
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#preamble(com.drabenix.xquery.codegen.CompilerCache,
     *      com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    @Override
    public ByteCodeOutputStream preamble(
        CompilerCache cache,
        ByteCodeOutputStream byteCodeOutputStream) {
        super.preamble(cache, byteCodeOutputStream);
        
        // The module is looked up by target namespace from the dynamic context once in the
        // preamble, so render() can reach its backing instance without doing the lookup again.
        byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
        byteCodeOutputStream.push(m_xqueryModule.getTargetNamespace());
        byteCodeOutputStream.invoke(BaseContext.FETCH_MODULE);
        byteCodeOutputStream.store(m_moduleVar);
        if (!isSingleton()) {
            // Non singleton case
            byteCodeOutputStream.load(ClassInstance.THIS);
            byteCodeOutputStream.checkCast(getLexicalForm(), XQueryGenerated.CLASS);
            byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            byteCodeOutputStream.invoke(
                QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
            byteCodeOutputStream.invoke(
                UDMProxiedIOSequence.CREATE);

            // The duplicated sequence reference stays on the stack as the target of the
            // InputSequence constructor call, with the lexical form, a fixed 3, the input mode and
            // the reset flag as its arguments.
            byteCodeOutputStream.dup();
            byteCodeOutputStream.push(getLexicalForm());
            byteCodeOutputStream.push(3);
            byteCodeOutputStream.push(m_inputMode);
            byteCodeOutputStream.push(isResetRequired());

            byteCodeOutputStream.invoke(InputSequence.CREATE);
            includeMetaNodes(byteCodeOutputStream, null);
            byteCodeOutputStream.store(m_resultVar);
        } else { // singleton case
            // A singleton starts as null and is filled only when the fetch runs.
            byteCodeOutputStream.push(null);
            byteCodeOutputStream.store(m_resultVar);
        }
        // Clearing the flag in the preamble makes the first pass through render() perform the
        // fetch.
        byteCodeOutputStream.push(false);
        byteCodeOutputStream.store(m_hasFunctionBeenCalled);

        return byteCodeOutputStream;
    }
    
    /**
     * This method invokes the getter method that the provider calls to retrieve the value of a
     * global variable from the module. 
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#render(com.drabenix.xquery.codegen.CompilerCache,
     *      com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    @Override
    protected ByteCodeOutputStream render(
        CompilerCache cache,
        ByteCodeOutputStream byteCodeOutputStream) {
        // Registering the initializer first places it before the guarded fetch below.
        cache.addInitializer(this, true);
        
        byteCodeOutputStream.load(m_hasFunctionBeenCalled);
        int alreadyExecuted = byteCodeOutputStream.ifNotEqualToZero();
        {
            // The flag is set before the fetch so that re-entry through the entry point skips the
            // fetch.
            byteCodeOutputStream.push(true);
            byteCodeOutputStream.store(m_hasFunctionBeenCalled);
            byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            byteCodeOutputStream.invoke(DynamicContext.GET_GLOBAL_VARIABLES);
            byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            byteCodeOutputStream.push(m_variableName.getNamespaceURI());
            byteCodeOutputStream.push(m_variableName.getLocalName());
            byteCodeOutputStream.invoke(
                DynamicContext.GET_QNAME_USING_STRINGS);
            byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            if (isSingleton()) {
                // The singleton path passes null in the sequence slot and takes the value returned
                // by the call; the sequence path passes the started sequence so the call can fill
                // it.
                byteCodeOutputStream.push(null);
            } else {
                byteCodeOutputStream.load(m_resultVar);
                byteCodeOutputStream.dup();
                if (isIterated()) // if this sequence is iterated
                    useIterable(cache, byteCodeOutputStream);
                byteCodeOutputStream.invoke(InputSequence.START);
            }
            byteCodeOutputStream.load(XQueryClassInstance.TRACE_INDEX);
            byteCodeOutputStream.load(m_moduleVar);
            byteCodeOutputStream.checkCast(getLexicalForm(), CompiledModule.CLASS);
            byteCodeOutputStream.invoke(UserDefinedModule.GET_INSTANCE_OF_BACKING_CLASS);
            byteCodeOutputStream.push(m_implementation);
            // The flag tells the value getter whether to write into the passed sequence or to
            // return a single value.
            byteCodeOutputStream.push(!isSingleton());
            byteCodeOutputStream.invoke(GlobalVariables.GET_VARIABLE_VALUE);
            if (isSingleton()) {
                // The getter returns an Object: cast it to the class of the variable's type.
                byteCodeOutputStream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(m_returnType.getBasicType()));
                byteCodeOutputStream.store(m_resultVar);
            } else {
                // For sequences the getter's return value is discarded because the result already
                // lives in the sequence held by m_resultVar.
                byteCodeOutputStream.pop();
            }
        }
        byteCodeOutputStream.land(alreadyExecuted);
        // Code re-entered here skips the fetch and reloads the stored result.
        setEntryPoint(byteCodeOutputStream, cache);
        byteCodeOutputStream.load(m_resultVar);
        if (!this.isSingleton()) {
            // Net stack use is 2 for sequences, the sequence plus the result of next(), and 1 for
            // a singleton, matching getStackNetUsage().
            byteCodeOutputStream.dup();
            byteCodeOutputStream.invoke(InputSequence.NEXT);
        }

        return byteCodeOutputStream;
    }

    /**
     * Method that determines the largest number of stack entries that this provider will put on the
     * operand stack.
     */
    public short getStackUsage() {
        // This fixed bound must cover the largest stack depth of the fetch in render().
        return 10;
    }

    /**
     * Method to determine how many entries from the operand stack are used during the construction
     * of the sequence.
     */
    public short getStackNetUsage() {
        return (isSingleton()) ? (short) 1 : (short) 2;
    }

    /**
     * This method is overriden so that we can handle initial input differently than subsequent
     * input for different references to a module variable.
     * 
     * @param context Previous step in the producer consumer list.
     * @param type The function type of the path expression step.
     * @param axis The axis of the path expression step.
     * @param namespace The set of namespaces for this function.
     * @return the direct or indirect Provider.
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#indirect(com.drabenix.xquery.language.XQueryExpression,
     *      int, int, boolean)
     */
    @Override
    public Provider indirect(
        XQueryExpression context,
        int type,
        int axis,
        boolean namespace) {
        // Only a non-initial reference reached through a namespace step takes the generic path;
        // every other case gets a new non-initial copy that shares this provider's module and
        // name.
        if (!m_isInitialReference && namespace) {
            return super.indirect(context, type, axis, namespace);
        }
        return new UDMVariableProvider(this);
    }

    /**
     * This method push the value of the global variable onto the operand stack.
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#push(com.drabenix.xquery.codegen.CompilerCache,
     *      com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    @Override
    public void push(
        CompilerCache cache,
        ByteCodeOutputStream byteCodeOutputStream) {
        assert (null != byteCodeOutputStream) 
            : "UDMVariableProvider::push(): byteCodeOutputStream is null."; //$NON-NLS-1$
        byteCodeOutputStream.load(m_resultVar);
        if (!isSingleton()) {
            // For a sequence result, push leaves the non-empty test of the sequence instead of the
            // sequence itself.
            byteCodeOutputStream.notIsEmptySequence();
        }
    }

    /**
     * This method builds a Reference to a UDMVariableProvider if the return value of the variable
     * is sequence return and that the item returned is a node.
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#directImpl(com.drabenix.xquery.language.XQueryExpression,
     *      int, int, com.drabenix.xquery.compile.MetaReferenceSet, int)
     */
    @Override
    protected ChildReference directImpl(
        XQueryExpression lexicalOrigin,
        int axis,
        int nodeTest,
        MetaReferenceSet meet,
        int factor) {
        // Direct child references are valid only when the variable returns a sequence of nodes.
        assert
            (isSequenceReturn() && m_returnType.isNode()) 
            : "UDMVariableProvider::direct()Impl: function does not return nodes!";  //$NON-NLS-1$

        return new Reference(
            lexicalOrigin,
            axis,
            meet,
            this,
            factor,
            nodeTest,
            false);
    }

    /**
     * This method builds a self axis Reference to this UDMVariableProvider.
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#getSelfAxisIndirect(com.drabenix.xquery.language.XQueryExpression,
     *      int, int)
     */
    @Override
    protected Provider getSelfAxisIndirect(
        XQueryExpression context,
        int axis,
        int factor) {
        return new Reference(
           context,
            7,
            Refinable.INCLUDE_ALL,
            this,
            factor,
            axis,
            true);
    }
    
    /**
     * This method does nothing.
     * 
     * @see com.drabenix.xquery.plan.physical.functions.AbstractCall#initialize(com.drabenix.xquery.codegen.CompilerCache,
     *      com.drabenix.xquery.codegen.ByteCodeOutputStream, int)
     */
    @Override
    protected void initialize(
        CompilerCache cache,
        ByteCodeOutputStream byteCodeOutputStream,
        int self) {
        /* do nothing */
    }
}
