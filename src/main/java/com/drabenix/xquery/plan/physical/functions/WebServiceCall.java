/*
 * Compiles a call to an external web service into bytecode that fills a ResultSequence, which the
 * rest of the plan reads as a loaded document. preamble looks up the WebService implementation,
 * signals entry to the query, creates the result sequence with one definition per output, and
 * stores it. render begins a request, binds each argument, executes into the sequence, ends the
 * request and then starts iterating. cleanUp ends a request left open and signals exit. A boolean
 * variable shared by all three records whether a begun request still needs END.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WebServiceDescriptor;
import com.drabenix.xquery.webservices.wsdl.WebServiceLibrary;

public class WebServiceCall extends LoadDocument {
    /**
     * m_arguments must have at least as many entries as argumentTypes, because render indexes both
     * with the same counter.
     */
    public WebServiceCall(XQueryExpression source, QName name, Provider[] arguments, NamedSequenceType[] argumentTypes, int statePtr, NamedSequenceType[] outputTypes) {
        super(source, -1, true, statePtr, null);
        m_name = name;
        m_argumentTypes = argumentTypes;
        m_arguments = arguments;
        m_output = outputTypes;
        m_setsEntryPoint = true;
    }

    public void render(QNameTable qNameTable, OutputSequence seq, int depth) throws TLException {
        seq.storeElement(1, Physical.NAMESPACE_PREFIX,
                qNameTable.get("http://www.vendor.example/xquery/physical-plan", "webservice-call"), depth, null, true);
    }

    public void setup(CompilerCache compiler_cache) {
        super.setup(compiler_cache);
        m_webServiceVar = VarReference.create(WebService.CLASS, compiler_cache);
        m_webServiceRequestVar = VarReference.create(WebServiceRequest.CLASS, compiler_cache);
        m_wasEndedVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compiler_cache);
    }

    public ByteCodeOutputStream render(CompilerCache compiler_cache, ByteCodeOutputStream code) {
        code.load(getSequenceIndex(compiler_cache));
        if (isNodeIterationRequired())
            useIterable(compiler_cache, code);

        code.invoke(InputSequence.START);
        code.load(getSequenceIndex(compiler_cache));
        code.invoke(ResultSequence.RESET_STATE);

        compiler_cache.addInitializer(this);

        // call the web service
        code.load(m_webServiceVar);
        code.load(XQueryClassInstance.THIS);
        code.load(XQueryClassInstance.DYNAMIC_INDEX);
        code.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
        code.load(m_webServiceRequestVar);
        code.push(null);
        // BEGIN receives the service, the runtime, the current request and null, and its result
        // becomes the request. The flag is cleared only after BEGIN returns, so a failure inside
        // BEGIN leaves it true and cleanUp does not call END.
        code.invoke(WebService.BEGIN);
        code.push(false);
        code.store(m_wasEndedVar);
        code.store(m_webServiceRequestVar);
        // Each pass binds the value on top of the operand stack, which must be pushed before this
        // code runs, under the QName of argument i. The swaps reorder the stack to service,
        // request, name, value. Singleton arguments use BIND_VALUE and all others use
        // BIND_SEQUENCE.
        for (int i = 0; i < m_argumentTypes.length; i++) {
            code.load(m_webServiceVar);
            code.write(ByteCode.SWAP);
            code.load(m_webServiceRequestVar);
            code.write(ByteCode.SWAP);
            code.load(XQueryClassInstance.THIS);
            code.push(m_argumentTypes[i].getName().getUniqueId());
            code.invoke(QueryProgram.GET_QNAME);
            code.write(ByteCode.SWAP);
            if (m_arguments[i].isSingleton()) {
                code.invoke(WebService.BIND_VALUE);
            } else {
                code.invoke(WebService.BIND_SEQUENCE);
            }
        }
        // call the web service execute method
        code.load(getSequenceIndex(compiler_cache));
        code.write(ByteCode.DUP);
        code.push(null);
        code.invoke(XMLIO.STORE_DOCUMENT);
        // The swaps put the service and request beneath the value left on the stack, giving
        // EXECUTE those three operands in that order.
        code.load(m_webServiceVar);
        code.write(ByteCode.SWAP);
        code.load(m_webServiceRequestVar);
        code.write(ByteCode.SWAP);
        code.invoke(WebService.EXECUTE);

        code.load(m_webServiceVar);
        code.load(m_webServiceRequestVar);
        code.invoke(WebService.END);
        // Setting the flag after END tells cleanUp that the request needs no further END.
        code.push(true);
        code.store(m_wasEndedVar);
        setEntryPoint(code, compiler_cache);
        code.load(getSequenceIndex(compiler_cache));
        code.write(ByteCode.DUP);

        code.invoke(InputSequence.NEXT);


        if (Debug.DEBUG)
            Debug.render(compiler_cache, code, code.size(), Debug.REPORT_INT);

        return code;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream result) {
        // find the ws & put it in a var
        result.load(XQueryClassInstance.THIS);
        result.invoke(QueryProgram.GET_QUERY_ENVIRONMENT);
        result.push(m_name.getUniqueId());
        result.push(m_argumentTypes.length);
        // The call takes the environment, the name's unique id and the argument count, and the
        // count chooses the implementation. For example, a call with two arguments asks for
        // implementation 2.
        result.invoke(FIND_WEB_SERVICE);
        result.store(m_webServiceVar);

        // call on-enter for web service
        result.load(m_webServiceVar);
        result.invoke(WebService.ON_ENTER_QUERY);
        // init. a request variable to null
        result.push(null);
        result.store(m_webServiceRequestVar);
        // The flag starts true so that cleanUp skips END when render never began a request.
        result.push(true);
        result.store(m_wasEndedVar);
        // result sequence
        result.load(XQueryClassInstance.THIS);
        result.load(XQueryClassInstance.DYNAMIC_INDEX);
        result.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
        result.push(m_output.length);
        result.invoke(CREATE_RESULT_SEQUENCE);
        // Each DEFINE registers one output by name id, Clark-form type string and node flag. It
        // works on a duplicated reference, so the sequence itself stays on the stack for the cast
        // and store below.
        for (int i = 0; i < m_output.length; ++i) {
            NamedSequenceType nst = m_output[i];
            result.write(ByteCode.DUP);
            result.push(nst.getName().getUniqueId());
            result.push(nst.toStringClarkForm());
            result.push(nst.isNode());
            result.invoke(ResultSequence.DEFINE);
        }
        generateCreate(result, cache);

        result.checkCast(getLexicalForm(), ResultSequence.CLASS);
        result.store(getSequenceIndex(cache));

        return result;
    }

    /**
     * Emits two guarded jumps. Nothing runs if the service variable is null, and END runs only
     * when the flag is still false. ON_EXIT_QUERY pairs with the ON_ENTER_QUERY issued in
     * preamble.
     */
    public void cleanUp(CompilerCache compiler_cache, ByteCodeOutputStream code) {
        code.load(m_webServiceVar);
        code.write(ByteCode.IFNULL);
        int skip = code.leap();
        code.load(m_wasEndedVar);
        code.write(ByteCode.IFNE);
        int skip2 = code.leap();
        code.load(m_webServiceVar);
        code.load(m_webServiceRequestVar);
        code.invoke(WebService.END);
        code.land(skip2);
        code.load(m_webServiceVar);

        code.invoke(WebService.ON_EXIT_QUERY);
        code.land(skip);

        super.cleanUp(compiler_cache, code);
    }

    /**
     * Looks up the name id in the environment's QName table and resolves that descriptor. It then
     * asks the descriptor for the implementation matching the argument count i.
     */
    public static WebService findWebService(QueryEnvironment qenv, int name, int i) throws TLException {
        QName qname = qenv.getQNameTable().get(name);
        WebServiceDescriptor ws = WebServiceLibrary.getInstance(DynamicContext.getInstance(), qenv).getDescriptor(qname);
        ws.resolve();
        return ws.getWebServiceImplementation(i);
    }

    /**
     * size is the number of declared outputs. The schema definition comes from the runtime's
     * virtual queriable and must be a GenericSchemaDefinition.
     */
    public static ResultSequence createResultSequence(QueryRuntime runtime, int size) {
        GenericSchemaDefinition def = (GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition();
        return new ResultSequence(runtime, def, size);
    }

    private final QName m_name;
    private final NamedSequenceType[] m_argumentTypes;
    protected Provider[] m_arguments;
    private final NamedSequenceType[] m_output;
    private VarReference m_webServiceVar;
    private VarReference m_webServiceRequestVar;
    private VarReference m_wasEndedVar;

    /**
     * These descriptors name the two static helpers by signature for the generated code. They must
     * change together with findWebService and createResultSequence.
     */
    private static final ClassInfo CLASS = new ClassInfo(WebServiceCall.class);
    private static final MethodInfo CREATE_RESULT_SEQUENCE = new MethodInfo(
            CLASS, "createResultSequence",
            new Class[]{QueryRuntime.class, Integer.TYPE},
            ResultSequence.class);
    private static final MethodInfo FIND_WEB_SERVICE = new MethodInfo(CLASS, "findWebService", new Class[]{QueryEnvironment.class, Integer.TYPE, Integer.TYPE}, WebService.class);
}
