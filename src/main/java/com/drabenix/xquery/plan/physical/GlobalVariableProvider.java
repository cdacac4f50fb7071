package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ClassInstance;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.GlobalVariables;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.dynamic.XQueryGenerated;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.functions.AbstractCall;

/**
 * Provider that reads a global variable's value once per query evaluation and caches it in a local
 * result variable for later uses.
 */
public class GlobalVariableProvider extends AbstractCall {
    private VarReference m_hasFunctionBeenCalled;

    private boolean m_hasSetupBeenCalled;

    /**
     * boolean field used to tell if this provider has been rendered yet. avoids reinitializing it.
     */
    private boolean m_hasBeenRendered;

    /* the name of the variable whose value we are retrieving */
    private QName m_variableName;

    /**
     * Instantiate a new global variable provider.
     * 
     * @param variableName   The name of the global variable.
     */
    public GlobalVariableProvider(XQueryExpression expression, Class<?> ownerClass, String lexicalForm,
            SequenceType sequenceType, QName variableName) {
        super(expression, ownerClass, lexicalForm);
        m_returnType = sequenceType;
        m_arguments = new Provider[] {};
        // m_setsEntryPoint is assigned twice, and both assignments set it to true.
        m_hasSetupBeenCalled = false;
        m_hasBeenRendered = false;
        m_setsEntryPoint = true;
        m_variableName = variableName;
        m_setsEntryPoint = true;
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Render#preamble(com.drabenix.xquery.codegen.CompilerCache,
     *           com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    public ByteCodeOutputStream preamble(
        CompilerCache cache,
        ByteCodeOutputStream outputStream) {
        super.preamble(cache, outputStream);

        // initialize the result variable -- a proxied sequence wrapping the result of the global,
        // or null for a singleton
        if (!isSingleton()) {

            // load this
            outputStream.load(ClassInstance.THIS);
            // instance of xquerygenerated
            outputStream.checkCast(getLexicalForm(), XQueryGenerated.CLASS);
            //load dynamic context 
            outputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            outputStream.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);

            // create proxied io sequence 
            outputStream.invoke(ProxiedIOSequence.CREATE);
            //dup
            outputStream.dup();
            outputStream.push(getLexicalForm());
            // These are constant arguments to InputSequence.CREATE.
            outputStream.push(3);
            outputStream.push(0);
            outputStream.push(isResetRequired());
            
            outputStream.invoke(InputSequence.CREATE);

            includeMetaNodes(outputStream, getIncluded());
            outputStream.store(m_resultVar);
        } else {
            outputStream.push(null);
            outputStream.store(m_resultVar);
        }

        // push boolean false
        outputStream.push(false);
        // store into flag
        outputStream.store(m_hasFunctionBeenCalled);
        return outputStream;
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Render#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    protected ByteCodeOutputStream render(
        CompilerCache cache,
        ByteCodeOutputStream outputStream) {
        // The fetch code is emitted only once; later renders and pushes just load the cached
        // result variable.
        if (!m_hasBeenRendered) {
            cache.addInitializer(this);
            outputStream.load(m_hasFunctionBeenCalled);
            /* if the line below is getting executed, then it is the first time we are invoking the function */
            int endIf = outputStream.ifNotEqualToZero();
            /* we are now setting the flag to true, causing the above code to be skipped */
            outputStream.push(true);
            outputStream.store(m_hasFunctionBeenCalled);

            /* get the global variable list */
            outputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            outputStream.invoke(DynamicContext.GET_GLOBAL_VARIABLES);

            /* now have to retrieve the name of the variable we are getting */
            outputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            outputStream.push(m_variableName.getNamespaceURI());
            outputStream.push(m_variableName.getLocalName());
            outputStream.invoke(DynamicContext.GET_QNAME_USING_STRINGS);
            outputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            // A singleton passes null as the sink and receives the value as a return; a sequence
            // passes the started proxied sequence and is marked complete after the call.
            if (isSingleton()) {
                outputStream.push(null);
            } else {
                outputStream.load(m_resultVar);
                outputStream.dup();
                if (isIterated())
                    useIterable(cache, outputStream);
                outputStream.invoke(InputSequence.START);
            }
            outputStream.load(XQueryClassInstance.TRACE_INDEX);
            outputStream.load(XQueryClassInstance.THIS);
            outputStream.push(m_implementation);
            outputStream.push(!isSingleton());
            outputStream.invoke(GlobalVariables.GET_VARIABLE_VALUE);
            if (!isSingleton()) {
                outputStream.load(m_resultVar);
                outputStream.invoke(XMLIO.SET_COMPLETE);
            }
            if (isSingleton()) {
                // The getter returns an Item: cast it to the class of the variable's type.
                outputStream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(getType()));
                outputStream.store(m_resultVar);
            } else {
                // The returned value is not needed for a sequence, because the items have already
                // been delivered into m_resultVar.
                outputStream.pop();
            }
            
            // For a single binding, the sequence is advanced once here so its first item is
            // current before it is used.
            if (!isSingleton() && isSingleBinding()) {
                outputStream.load(m_resultVar);
                outputStream.dup();
                outputStream.invoke(InputSequence.NEXT);
                outputStream.pop();
                outputStream.pop();
            }
            
            m_hasBeenRendered = true;

            outputStream.land(endIf);
            setEntryPoint(outputStream, cache);
        }

        // put result in a place can contain it for further doings
        outputStream.load(m_resultVar);

        // for a sequence, also push whether it is not empty
        if (!isSingleton()) {
            outputStream.dup();
            outputStream.invoke(InputSequence.IS_EMPTY);
            outputStream.push(1);
            outputStream.write(ByteCode.IXOR);
        }

        return outputStream;
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#render(com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
     */
    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
        throws TLException {
        assert nameTable != null;
        assert outputSequence != null;

        QName global = nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "global");
        QName function = nameTable.get(null, "function");
        // name of global

        outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, global, depth, null, true);
        outputSequence.storeAttribute(
            2,
            null,
            function,
            new CharString(m_implementation),
            depth + 1,
            null,
            null,
            true);
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Render#push(com.drabenix.xquery.codegen.CompilerCache,
     *           com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    public void push(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
        assert byteCodeOutputStream != null : "GlobalVariableProvider::push(): byteCodeOutputStream is null.";

        /* check if the global variable has been rendered yet */

        if (!m_hasBeenRendered) {
            /* has not been rendered yet. do so now */
            setup(cache);
            render(cache, byteCodeOutputStream);

        } else {
            /* already rendered. Just load the result variable. */
            byteCodeOutputStream.load(m_resultVar);
            if (!isSingleton()) {
                byteCodeOutputStream.dup();
                byteCodeOutputStream.invoke(InputSequence.IS_EMPTY);
                byteCodeOutputStream.push(1);
                byteCodeOutputStream.write(ByteCode.IXOR);
            }
        }
    }

    /**
     * A reference taken before any use (an order by over the global) renders the fetch first.
     */
    public void reference(ByteCodeOutputStream outputStream, CompilerCache cache) {
        push(cache, outputStream);
        outputStream.pop();
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Render#getStackUsage()
     */
    public short getStackUsage() {
        return 8;
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Render#getStackNetUsage()
     */
    public short getStackNetUsage() {
        // One slot for a singleton, two for a sequence: the sequence plus its not-empty flag.
        return isSingleton() ? (short) 1 : (short) 2;
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Render#setup(com.drabenix.xquery.codegen.CompilerCache)
     */
    public void setup(CompilerCache cache) {
        // The guard keeps repeated setup calls from allocating new variables, which would split
        // the cached value between different locals.
        if (!m_hasSetupBeenCalled) {
            super.setup(cache);
            if (isSingleton())
                m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, cache);
            else 
                m_resultVar = VarReference.create(ProxiedIOSequence.CLASS, cache);
            
            m_hasFunctionBeenCalled = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
            m_hasSetupBeenCalled = true;
        }
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#indirect(XQueryExpression, int, int, boolean)
     */
    public Provider indirect(
        XQueryExpression expression,
        int stackIndex,
        int level,
        boolean shortCircuiting) {
        
        return new Indirect(expression, this, shortCircuiting);
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#directImpl(XQueryExpression, int, int, MetaReferenceSet, int)
     */
    protected ChildReference directImpl(
        XQueryExpression expression,
        int axis,
        int stackIndex,
        MetaReferenceSet included,
        int level) {
        
        // Direct child navigation is valid only when the global returns a sequence of nodes.
        assert isSequenceReturn() && m_returnType.isNode() :
            "GlobalVariableProvider::directImpl(): function does not return nodes!";

        return new Reference(expression, axis, included, this, level, stackIndex, false);
    }

    protected Provider getSelfAxisIndirect(XQueryExpression expression, int stackIndex, int axis) {
        // level is altered to represent axis
        return new Reference(expression, 7, Refinable.INCLUDE_ALL,
                this, axis, stackIndex, true);
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#initialize(CompilerCache, ByteCodeOutputStream, int)
     */
    protected void initialize(CompilerCache cache, ByteCodeOutputStream outputStream, int stackIndex) {
        setup(cache);
    }
}
