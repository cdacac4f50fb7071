/*
 * Physical-plan node that emits bytecode calling a function from a user-defined XQuery module on
 * that module's backing class instance. The constructor records the module's compile time, calls
 * require on each argument provider and builds the Java parameter class list from the matching
 * function signature. setup then allocates locals from that list and registers a version-check
 * field named after the target namespace, so it must run before preamble and render. preamble
 * fetches the module from the dynamic context and prepares the result holder, and render stores
 * the evaluated arguments, invokes the method and wires its result back into the plan. The result
 * takes one of three shapes (a single value, a decorated output sequence for direct composition,
 * or a proxied input sequence), and most steps branch on that choice.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ClassInstance;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;
import com.drabenix.xquery.codegen.TransientClassInfo;
import com.drabenix.xquery.codegen.TransientMethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.Versioned;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.TraceOutputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Call;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UDMCall extends Call {

    /**
     * Module whose target namespace locates the runtime instance and whose compile time and module
     * type drive the version check.
     */
    private final UserDefinedModule m_xqueryModule;
    /**
     * Local holding the module fetched from the dynamic context in preamble; render reads it to
     * get the backing instance.
     */
    private VarReference            m_moduleVar;

    /**
     * One local per user argument, parallel to m_argumentsClasses from index 3 on; render stores
     * the evaluated arguments into them and reloads them in call order.
     */
    private VarReference[]          m_saved;
    /**
     * Java parameter types of the target method: dynamic context, output, trace, then one entry
     * per argument.
     */
    private Class<?>[]              m_argumentsClasses;
    /**
     * Module compile time captured at construction; the initializer splits it into two ints for
     * the version check.
     */
    private long                    m_lastCompiledTime;
    // allows us to re-compile plans where modules have changed.
    private FieldReference          m_versionCheckField;
    /**
     * Holds the OutputSequenceDecorator, allocated only when the call is directly composed.
     */
    private VarReference            m_filterVar;

    public UDMCall(
        XQueryExpression lexicalForm,
        Class<?> implementor,
        String implementation,
        Provider[] arguments,
        SequenceType returnType,
        UserDefinedModule xqueryModule,
        CharArrayReference functionName)
        throws TLException {
        super(lexicalForm, implementor, implementation, arguments, returnType);
        m_xqueryModule = xqueryModule;        
        // Captured now so the generated check uses the module's compile time as it was when this
        // plan was built.
        m_lastCompiledTime = m_xqueryModule.getLastCompiledTime();
        // Flags each argument provider before the call is compiled; render later resets every one
        // of them after the invocation.
        requireReset(arguments);
        // Fills m_argumentsClasses, which setup needs; an arity with no matching signature leaves
        // only the three fixed classes.
        prepareArgumentList(xqueryModule, functionName, arguments);
    }
    
    /**
     * Writes this node into a plan dump as a udm-call element whose function attribute is the
     * implementing method name.
     */
    public void render(QNameTable table, OutputSequence output, int xqueryDepth) throws TLException {
        assert table != null;
        assert output != null;
        QName element = table.get("http://www.vendor.example/xquery/physical-plan", "udm-call");
        QName attribute = table.get(null, "function");
        output.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            element,
            xqueryDepth,
            null,
            true);
        // The attribute is stored one depth below the element so it belongs to it.
        output.storeAttribute(
            2,
            null,
            attribute,
            new CharString(m_implementation),
            xqueryDepth + 1,
            null,
            null,
            true);        
    }

    /**
     * Allocates the locals render needs; super.setup runs first, and which result or filter
     * variable is made depends on the result shape.
     */
    public void setup(CompilerCache cache) {
        super.setup(cache);
        
        // Direct composition needs a decorator rather than a result variable; a singleton keeps
        // its value in its basic type; anything else is read back through a proxied sequence.
        if (m_isDirectComposition) {
            m_filterVar = VarReference.create(OutputSequenceDecorator.CLASS, cache);
        } else if (isSingleton()) {
            m_resultVar = VarReference.create(m_returnType.getBasicType(), cache);
        } else {
            m_resultVar = VarReference.create(ProxiedIOSequence.CLASS, cache);
        }

        m_moduleVar = VarReference.create(XQueryModule.CLASS, cache);

        // The first three parameter classes are the fixed context, output and trace, so with five
        // classes two argument slots are made; the constructor always adds those three, so the
        // length is never negative.
        m_saved = new VarReference[m_argumentsClasses.length - 3];
        for (int i = m_saved.length - 1; i >= 0; i--) {
            // Booleans get the primitive ClassInfo; every other type is wrapped from its class.
            if (!m_argumentsClasses[i + 3].equals(boolean.class))
                m_saved[i] =
                    VarReference.create(new ClassInfo(m_argumentsClasses[i + 3]), cache);
            else
                m_saved[i] = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        }

        // Compose the instance cache.  If class is recompiled we need to
        // ensure re-initialization.  This registers each module for
        // each plan, re-registration will replace the previous one
        m_versionCheckField =
            cache.getField(
                4, getScrubbedCheckName(), Versioned.CLASS, new UDMCallInitializer());
    }

    /**
     * Emits code that runs before the call: it looks up the module by target namespace in the
     * dynamic context and, for sequence results, creates the holder the call writes into.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
        stream.load(XQueryClassInstance.DYNAMIC_INDEX);
        stream.push(m_xqueryModule.getTargetNamespace());
        stream.invoke(BaseContext.FETCH_MODULE);
        stream.store(m_moduleVar);

        // Singletons need no holder because their value comes back from the method.
        if (!isSingleton()) {
            if (m_isDirectComposition) {
                stream.invoke(OutputSequenceDecorator.NEW_INSTANCE);
                stream.store(m_filterVar);
            } else {
                // Builds a proxied sequence from the query runtime, then an input sequence from it
                // together with the lexical form, input mode and reset flag, and keeps that in the
                // result variable.
                cache.pushQueryRuntime(stream);
                stream.invoke(UDMProxiedIOSequence.CREATE);
                stream.write(89);

                stream.push(getLexicalForm());
                stream.push(3);
                stream.push(m_inputMode);
                stream.push(isResetRequired());
                stream.invoke(InputSequence.CREATE);
                includeMetaNodes(stream, null);
                stream.store(m_resultVar);
            }
        }

        // include an initialization block if needed
        initializeStatusVar(stream);
        return stream;
    }

    /**
     * Emits the call itself. The argument values are on the stack with the last one on top, so
     * they are stored in reverse before the receiver and fixed parameters are pushed and the
     * values reloaded in order.
     */
    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream) {
        boolean singleton = isSingleton();
        cache.addInitializer(this);

        for (int i = m_saved.length - 1; i >= 0; i--) {
            VarReference ref = m_saved[i];
            if (ref != null)
                stream.store(ref);
        }
        // The backing instance is cast to the implementing class so the method can be invoked on
        // it.
        stream.load(m_moduleVar);
        stream.invoke(CompiledModule.GET_INSTANCE_OF_BACKING_CLASS);

        final TransientClassInfo ti = new TransientClassInfo(m_implementor);
        stream.checkCast(getLexicalForm(), ti);

        stream.load(XQueryClassInstance.DYNAMIC_INDEX);

        // The output parameter is null for singletons, which return their value; the decorator,
        // pointed at the current output and given the current depth, for direct composition;
        // otherwise the result sequence after it is started.
        if (singleton) {
            stream.push(null);
        } else if (m_isDirectComposition) {
            stream.load(m_filterVar);
            stream.write(89);

            // stack: dynamic, functionOutput, functionOutput
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            stream.invoke(OutputSequenceDecorator.SET_OUTPUT_SEQUENCE);

            // stack: dynamic delta functionOutput
            stream.pop(); // old outputsequence
            cache.pushDepth(stream);
            // stack: dynamic, currentContext, functionOutput
            stream.invoke(OutputSequenceDecorator.SET_DEPTH_DELTA);
            // stack: dynamic, functionOutput
            stream.load(m_filterVar);
        } else {
            stream.load(m_resultVar);
            stream.write(89);

            // An iterated call hooks the sequence into the iteration before it is started.
            if (isIterated())
                useIterable(cache, stream);
            stream.invoke(InputSequence.START);
        }

        // The trace sequence is the third fixed parameter; the saved arguments follow in
        // declaration order.
        stream.load(XQueryClassInstance.TRACE_INDEX);
        for (int i = 0; i < m_saved.length; i++) {
            VarReference ref = m_saved[i];
            if (ref != null)
                stream.load(ref);
        }

        // Only a singleton returns a value, typed from its item's basic type; sequence results go
        // through the output parameter, so the method is void.
        Class returnType =
            singleton
                ? XMLTypes.getClassInfo(m_returnType.getItemType().getBasicType()).fetchClass()
                : void.class;

        TransientMethodInfo method = new TransientMethodInfo(ti, m_implementation, m_argumentsClasses, returnType);

        stream.invoke(method);

        // Every argument provider is reset once the call has consumed its value.
        for (int i = 0; i < m_arguments.length; i++) {
            m_arguments[i].reset(cache, stream);
        }

        // The singleton value is stored so the entry point falls between the call and the reload
        // of the result.
        if (singleton) {
            stream.store(m_resultVar);
            setEntryPoint(stream, cache); // next will be IGNORED
            stream.load(m_resultVar);
        } else if (!m_isDirectComposition) {
            // For a proxied sequence the entry point sits before next, so later pulls resume by
            // advancing the sequence rather than repeating the call.
            setEntryPoint(stream, cache); // goto stream.invoke(InputSequence.NEXT)
            stream.load(m_resultVar);
            stream.write(89);
            stream.invoke(InputSequence.NEXT);
            // The status is kept as well, for the references that test it.
            stream.write(89);
            saveStatus(stream);
        }

        return stream;
    }

    /**
     * Worst-case operand stack depth: ten fixed slots plus one per parameter class, so a
     * two-argument call (five classes) reports 15.
     */
    public short getStackUsage() {
        return (short) (2 + 8 + m_argumentsClasses.length);
    }

    /**
     * Net values left on the stack: one for a singleton, none for direct composition since output
     * goes straight to the decorator, and two for a proxied sequence.
     */
    public short getStackNetUsage() {
        short usage;
        if (isSingleton()) {
            usage = 1;
        } else {
            if (m_isDirectComposition) {
                usage = 0;
            } else {
                usage = 2;
            }
        }
        return usage;
    }

    protected void initialize(CompilerCache cache, ByteCodeOutputStream stream, int flags) {
    }

    /**
     * Only a node-returning sequence call may be referenced directly; the reference points back at
     * this call.
     */
    protected ChildReference directImpl(
        XQueryExpression id,
        int flags,
        int expecting,
        MetaReferenceSet set,
        int fanOut) {
        assert isSequenceReturn()
            && m_returnType.isNode() : "UDMCall::directImpl(): function does not return nodes!";
        return new Reference(id, flags, set, this, fanOut, expecting, false);
    }

    /**
     * Self-axis access wraps this call in a reference that includes all refinements.
     */
    protected Provider getSelfAxisIndirect(
        XQueryExpression id,
        int expecting,
        int fanOut) {
        return new Reference(id, 7, Refinable.INCLUDE_ALL, this, fanOut, expecting, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
    * Prepares the argument classes for method invocation: the dynamic context,
    * output and trace sequences, followed by one class per argument. Sequences
    * and node types are passed as InputSequence, other items as their basic type.
    */
    private void prepareArgumentList(
        XQueryModule module,
        CharArrayReference name,
        Provider[] arguments)
        throws TLException {
        List list = new LinkedList();
        list.add(DynamicContext.class);
        list.add(OutputSequence.class);
        list.add(TraceOutputSequence.class);

        // Only the first signature whose arity equals the number of arguments is used; if none
        // matches, no argument classes are added.
        SequenceType[][] signatures =
            module.getFunction(name).getSignatures();
        for (int i = 0; i < signatures.length; i++) {
            if (signatures[i].length == arguments.length) {
                for (int j = 0; j < signatures[i].length; j++) {
                    SequenceType sig = signatures[i][j];
                    // Any star- or plus-occurrence or node-typed parameter is passed as an
                    // InputSequence; everything else as its basic Java type.
                    if (sig.getOccurrenceIndicator() == ImmutableSequenceType.ITEM_STAR.getOccurrenceIndicator()
                        || sig.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE
                        || sig.getItemType().isNode()) {
                        list.add(InputSequence.class);
                    } else {
                        list.add(XMLTypes.getClassInfo(sig.getItemType().getBasicType()).fetchClass());
                    }
                }
                break;
            }
        }

        // Copied into an array in list order, so index 3 onward lines up with the arguments.
        m_argumentsClasses = new Class[list.size()];
        Iterator i = list.iterator();
        int idx = 0;
        while (i.hasNext()) {
            m_argumentsClasses[idx++] = (Class) i.next();
        }
    }
    
    /**
     * Puts the two requirements on each argument provider; an empty array does nothing.
     */
    private static void requireReset(Provider[] arguments) {
        for (int i = 0; i < arguments.length; i++) {
            arguments[i].require(2);
            arguments[i].require(0);
        }
    }
    
    /**
     * Builds a Java field name from the target namespace by replacing each character not allowed
     * in an identifier with '$', e.g. urn:a.b becomes moduleCheck_urn$a$b.
     */
    private CharArrayReference getScrubbedCheckName() {
        UnsyncStringBuffer scrubbedName = new UnsyncStringBuffer();
        scrubbedName.append("moduleCheck_");
        int start = 0;
        CharArrayReference targetNamespace = m_xqueryModule.getTargetNamespace();
        int length = targetNamespace.length();
        for (int index = 0; index < length; ++index) {
            if (!Character.isJavaIdentifierPart(targetNamespace.charAt(index))) {
                scrubbedName.append(targetNamespace, start, index - start);
                scrubbedName.append('$');
                start = index + 1;
            }
        }
        // Appends the tail after the last replaced character, or the whole namespace if none were
        // replaced.
        scrubbedName.append(targetNamespace, start, length - start);
        return scrubbedName;
    }

    /**
     * Emits the code that creates and releases the version-check field; transient modules get no
     * check.
     */
    private class UDMCallInitializer implements FieldReference.Initializer {
        public int getStackUsage() {
            return 5;
        }

        public void initialize(FieldReference field, CompilerCache cache, ByteCodeOutputStream stream) {
            if (m_xqueryModule.getTypeOfModule() != XQueryModule.Type.TRANSIENT_MODULE_TYPE) {
                // The 64-bit compile time is pushed as two ints, the high word by an unsigned
                // shift of 32 and the low word by masking.
                stream.push((int) (m_lastCompiledTime >>> 32));
                stream.push((int) (m_lastCompiledTime & 0xFFFFFFFFL));
                stream.push(m_xqueryModule.getTargetNamespace());
                stream.invoke(UserDefinedModule.GET_VERSION_CHECK);
                // The check object is stored in the field and then registered with the owning
                // program instance.
                stream.store(m_versionCheckField);
                stream.load(ClassInstance.THIS);
                stream.load(m_versionCheckField);
                stream.invoke(QueryProgram.REGISTER);
            }
        }
        /**
         * Deregisters the same field; skipped for transient modules just as in initialize.
         */
        public void destroy(FieldReference field, CompilerCache cache, ByteCodeOutputStream stream) {
            if (m_xqueryModule.getTypeOfModule() != XQueryModule.Type.TRANSIENT_MODULE_TYPE) {
                stream.load(ClassInstance.THIS);
                stream.load(m_versionCheckField);
                stream.invoke(QueryProgram.DEREGISTER);
            }
        }
    }
}
