/*
 * Compiles a call to a stored procedure into bytecode that drives a
 * StoredProcedureProxiedIOSequence. preamble creates the sequence through the program's query
 * runtime, statically or dynamically dispatched, and stores it in a local. render binds the
 * synchronization mode, the dispatch target and each argument from the stack, then starts the
 * sequence; it either primes the sequence with NEXT or, in compose mode, stores all of it into the
 * output, possibly through an atomization filter. cleanUp ends the sequence. For named procedures,
 * setup also registers a version-check field per scrubbed procedure name with the compiled
 * program, and the mark and set methods must be called before setup, preamble and render read
 * their flags.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInstance;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.Versioned;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.framework.stored.StoredProcedureProxiedIOSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.verify.AtomizationFilter;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Store;

public class ProcedureCall
    extends AbstractCall
{
    /**
     * Null means the mode is read at run time from a Boolean on the stack in render. TRUE needs no
     * call, and FALSE is applied once in preamble.
     */
    public static final Boolean SYNCHRO_DYNAMIC = null;
    public static final Boolean SYNCHRONOUS = Boolean.TRUE;
    public static final Boolean ASYNCHRONOUS = Boolean.FALSE;
    
    /**
     * Compile timestamp of the procedure, passed to the version check as two ints.
     */
    private final long m_lastCompiledTime;
    private final boolean m_isDynamicDispatch;
    private boolean m_isCompose;
    private Boolean m_synchronizationModel;
    
    /**
     * Set by markUsesDynamicArgumentCheck; it makes preamble enable argument checking on the
     * created sequence.
     */
    private boolean m_isDynamicArgumentCheckRequired;

    private VarReference m_atomizeFilterVar;
    /**
     * Assigned only by the call that creates the shared version-check field.
     */
    private FieldReference m_versionCheckField;
    
    private final QName m_name;
    private final SequenceType[] m_argumentTypes;

    public ProcedureCall(XQueryExpression context, QName name, Provider[] args, SequenceType[] argTypes, SequenceType returnType, long lastCompiledTime)
    {
        this(context, name, args, argTypes, returnType, false, lastCompiledTime);
    }

    /**
     * Dynamic dispatch has no name or compile time; the target is taken from the stack in render.
     */
    public ProcedureCall(XQueryExpression context, Provider[] args, SequenceType[] argTypes, SequenceType returnType)
    {
        this(context, null, args, argTypes, returnType, true, 0L);
    }

    public ProcedureCall(XQueryExpression context, QName name, Provider[] args, SequenceType[] argTypes, SequenceType returnType, boolean dynamicDispatch, long lastCompiledTime)
    {
        super(context);

        m_name = name;
        m_argumentTypes = argTypes;
        m_arguments = args;
        m_returnType = returnType;
        m_setsEntryPoint = true;

        m_lastCompiledTime = lastCompiledTime;
        m_synchronizationModel = ProcedureCall.SYNCHRONOUS;

        m_isDynamicDispatch = dynamicDispatch;
        
        // Every argument must support iteration and reset, because render binds each argument and
        // then resets it; node-typed arguments must also be stored whole. argTypes needs at least
        // as many entries as args.
        for (int i = 0; i < m_arguments.length; i++)
        {
            m_arguments[i].require(Provider.ITERATION);
            m_arguments[i].require(Provider.RESET);

            if (m_argumentTypes[i].isNode())
                m_arguments[i].require(Provider.STORE_ALL);
        }
    }

    public void setup(CompilerCache cache)
    {
        super.setup(cache);

        m_resultVar = VarReference.create(StoredProcedureProxiedIOSequence.CLASS, cache);
        // The filter local exists only in compose mode, so markForCompose has to be called before
        // setup.
        if (m_isCompose)
            m_atomizeFilterVar = VarReference.create(AtomizationFilter.CLASS, cache);

        final CharArrayReference scrubbedCheckName = getScrubbedCheckName();

        // Fields are keyed by scrubbed name, so calls to the same procedure in one program share
        // one version check; dynamic dispatch gets none.
        if (!m_isDynamicDispatch && cache.getField(scrubbedCheckName) == null)
        {
            final FieldReference.Initializer initializer =
                new FieldReference.Initializer()
                {
                    public int getStackUsage()
                    {
                        return 4;
                    }
                    
                    public void initialize(FieldReference fieldRef, CompilerCache compilerCache, ByteCodeOutputStream o)
                    {
                        // m_versionCheck = version check for (m_lastCompiledTime, m_name.getLocalName());
                        o.push((int)(m_lastCompiledTime >>> 32L));
                        // With the push above, the 64-bit time goes as the high word and then the
                        // low word, so 0x0000000500000007L becomes 5 and 7.
                        o.push((int)(m_lastCompiledTime & 0xFFFFFFFFL));
                        o.push(m_name.getLocalName());
                        o.invoke(StoredProcedure.GET_VERSION_CHECK);
                        o.store(m_versionCheckField);

                        // this.register(m_versionCheck);
                        o.load(ClassInstance.THIS);
                        o.load(m_versionCheckField);
                        // Registering with the program ties the check to it, and destroy
                        // deregisters the same field.
                        o.invoke(QueryProgram.REGISTER);
                    }
    
                    public void destroy(FieldReference fieldRef, CompilerCache compilerCache, ByteCodeOutputStream o)
                    {
                        // this.deregister(m_versionCheck);
                        o.load(ClassInstance.THIS);
                        o.load(m_versionCheckField);
                        o.invoke(QueryProgram.DEREGISTER);
                    }
                };
            
            m_versionCheckField = cache.getField(4, scrubbedCheckName, Versioned.CLASS, initializer);
        }
    }

    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream o)
    {
        final int args = m_argumentTypes.length;

        cache.addInitializer(this);

        // When the mode is chosen at run time, the Boolean on top of the stack is checked as
        // xs:boolean and applied before any other value is consumed.
        if ((m_synchronizationModel == null))
        {
            // m_resultVar.setSynchronizationMode(m_synchronizationModel);
            o.load(m_resultVar);
            o.swap();
            o.checkCast(getLexicalForm(), XMLTypes.XS_BOOLEAN);
            o.invoke(StoredProcedureProxiedIOSequence.SET_SYNCHRONIZATION_MODE);
        }
        
        // Next the dispatch target, now on top of the stack, is taken.
        if (m_isDynamicDispatch)
        {
            // m_resultVar.associate(<dispatch target>);
            o.load(m_resultVar);
            o.swap();
            o.invoke(StoredProcedureProxiedIOSequence.ASSOCIATE);
        }
        
        // bind arguments
        for (int i = 0; i < args; i++)
        {
            // Each iteration takes the value now on top, so argument 0 is consumed first; the
            // SWAPs order the call as sequence, lexical form, value, exactly-one flag.
            o.load(m_resultVar);
            o.swap();
            o.push(m_arguments[i].getLexicalForm());
            o.swap();
            o.push(m_arguments[i].isExactlyOne());
            // Singletons bind as a value; other arguments bind as a sequence, together with a flag
            // telling whether it must be reset.
            if (m_arguments[i].isSingleton())
            {
                o.invoke(StoredProcedureProxiedIOSequence.BIND_VALUE);
            }
            else
            {
                o.push(m_arguments[i].isResetRequired());
                o.invoke(StoredProcedureProxiedIOSequence.BIND_SEQUENCE);
            }
        }

        // m_resultVar.start();
        o.load(m_resultVar);
        
        // In compose mode the sequence is drained by the store below, so useIterable is skipped.
        if (isIterated() && !m_isCompose)
            useIterable(cache, o);
        
        o.invoke(InputSequence.START);

        if (m_isCompose)
        {
            o.load(m_resultVar);
            o.load(XQueryClassInstance.OUTPUT_INDEX);
            cache.pushDepth(o);

            // At depth zero the output sequence is bound directly; at any other depth (inside a
            // constructor) the filter is attached, joining adjacent atomic values into one text
            // node. The store that follows consumes the sequence.
            final int fixup = o.ifEqualToZero();

            o.load(m_atomizeFilterVar);
            o.swap();
            o.invoke(OutputSequenceFilter.SET_OUTPUT_SEQUENCE);

            o.land(fixup);
            cache.pushDepth(o);
            
            Store.generateStoreAll(cache, o, false);
        }
        else
        {
            // Outside compose mode the entry point comes after START, so code entering here
            // reloads the started sequence and calls NEXT without binding again.
            setEntryPoint(o, cache);
            
            o.load(m_resultVar);
            
            // call next() on a copy of the sequence to prime it
            o.dup();
            // This leaves the sequence under the value NEXT returns.
            o.invoke(InputSequence.NEXT);
            if (Debug.DEBUG)
                Debug.render(cache, o, o.size(), Debug.REPORT_INT);
        }
        
        // reset arguments
        for (int i = 0; i < m_arguments.length; i++)
            m_arguments[i].reset(cache, o);
    
        return o;
    }

    public void cleanUp(CompilerCache cache, ByteCodeOutputStream o)
    {
        o.load(m_resultVar);
        // END is skipped when no sequence was stored, and the inherited cleanup still runs.
        int fixup = o.ifNull();
        o.load(m_resultVar);
        o.invoke(InputSequence.END);
        o.land(fixup);
        
        super.cleanUp(cache, o);
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream o)
    {
        // QueryRuntime queryRuntime = getProgramQueryRuntime();
        o.load(XQueryClassInstance.THIS);
        o.load(XQueryClassInstance.DYNAMIC_INDEX);
        o.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);

        // These pushes build the constructor arguments: runtime, compose flag, the name's unique
        // id for static dispatch only, query context and virtual definition.
        o.push(m_isCompose);
        if (!m_isDynamicDispatch)
            o.push(m_name.getUniqueId());
        
        // create the procedure sequence with the query context and virtual definition
        o.load(XQueryClassInstance.DYNAMIC_INDEX);
        o.invoke(DynamicContext.GET_QUERY_CONTEXT);
        o.load(XQueryClassInstance.DYNAMIC_INDEX);
        o.invoke(DynamicContext.GET_VIRTUAL_DEFINITION);

        if (m_isDynamicDispatch)
            o.invoke(StoredProcedureProxiedIOSequence.NEW_INSTANCE_DYNAMIC);
        else
            o.invoke(StoredProcedureProxiedIOSequence.NEW_INSTANCE);
        
        // dup keeps the new sequence on the stack across the instance calls; it is stored only
        // after generateCreate and the mode setup.
        if (m_isDynamicArgumentCheckRequired)
        {
            // m_resultVar.useDynamicArgumentCheck();
            o.dup();
            o.invoke(StoredProcedureProxiedIOSequence.USE_DYNAMIC_ARGUMENT_CHECK);
        }
        
        generateCreate(o, cache);

        // Only an explicit ASYNCHRONOUS is applied here; null is handled in render and TRUE is the
        // default.
        if ((m_synchronizationModel != null) && !m_synchronizationModel.booleanValue())
        {
            // m_resultVar.setSynchronizationMode(Boolean.FALSE);
            o.dup();
            o.getStatic(XMLTypes.FALSE);
            o.invoke(StoredProcedureProxiedIOSequence.SET_SYNCHRONIZATION_MODE);
        }
       
        o.store(m_resultVar);
        
        if (m_isCompose)
        {
            // In compose mode a new atomization filter is created with set-complete disabled, and
            // stored for render to attach at nonzero depth.
            o.invoke(AtomizationFilter.NEW_INSTANCE);
            o.dup();
            // disable set-complete on the atomization filter
            o.push(false);
            o.invoke(OutputSequenceFilter.ENABLE_SET_COMPLETE);
            o.store(m_atomizeFilterVar);
        }

        return o;
    }

    public void render(QNameTable names, OutputSequence output, int depth) throws TLException
    {
        output.storeElement(
                1,
                Physical.NAMESPACE_PREFIX,
                names.get("http://plan.example/xquery/physical-plan", "procedure-call"),
                depth, null, true);
    }

    /**
     * Example: a statically dispatched call with two arguments reports 10, and dynamic dispatch
     * adds one for the target.
     */
    public short getStackUsage()
    {
        return (short)(8 + (m_isDynamicDispatch ? 1 : 0) + m_arguments.length);
    }

    public short getStackNetUsage()
    {
        // Example: two arguments with static dispatch give -2, or 0 in compose mode; dynamic
        // dispatch subtracts one more.
        return (short)-(m_arguments.length + (m_isDynamicDispatch ? 1 : 0) + (m_isCompose ? -2 : 0));
    }
    
    protected Provider getSelfAxisIndirect(XQueryExpression context, int axis, int meta)
    {
        return new Reference(context, 7, getIncluded(), this, meta, axis, true, false);
    }

    protected final ChildReference directImpl(XQueryExpression context, int axis, int test, MetaReferenceSet nameSet, int meta)
    {
        // Child navigation is valid only when the procedure returns a node sequence.
        assert((isSequenceReturn() && m_returnType.isNode())) : "ProcedureCall::direct(): function does not return nodes!";
        return new Reference(context, axis, nameSet, this, meta, test , false);
    }

    private CharArrayReference getScrubbedCheckName()
    {
        // Dynamic calls have no fixed name, so they share no version-check field.
        if (m_isDynamicDispatch)
            return CharArrayReference.NULL_REFERENCE;
            
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        int mark = 0;

        buffer.append("procedureCheck_");
        final CharArrayReference name = m_name.getLocalName();
        final int length = name.length();

        // Runs of valid characters are copied whole from mark, and each invalid character becomes
        // '$'; "my-proc.v" gives "procedureCheck_my$proc$v".
        for (int i = 0; i < length; ++i)
        {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
            {
                buffer.append(name, mark, i - mark);
                buffer.append('$');
                mark = i + 1; //consume the character we just replaced
            }
        }
        buffer.append(name, mark, length - mark);

        return buffer;
    }

    protected void generateCreate(ByteCodeOutputStream o, CompilerCache cache)
    {
        // Initializes the sequence on the stack while keeping a copy for the calls that follow;
        // the reset flag follows isResetRequired.
        o.dup();
        o.push(getLexicalForm());
        o.push(3);
        o.push(0);
        o.push(isResetRequired());
        o.invoke(InputSequence.CREATE);

        includeMetaNodes(o, null);
    }

    /**
     * Must be called before preamble, which reads the flag.
     */
    public final void markUsesDynamicArgumentCheck()
    {
        m_isDynamicArgumentCheckRequired = true;
    }
    
    /**
     * Null selects a run-time mode; call before preamble and render, since both read the value.
     */
    public final void setSynchronizationModel(Boolean model)
    {
        m_synchronizationModel = model;
    }

	public void resetProvider(CompilerCache cache, ByteCodeOutputStream o)
	{
        // Nothing is emitted when no reset is required.
        if (isResetRequired())
        {
        	o.load(m_resultVar);
        	o.invoke(InputSequence.RESET);
        }
	}

	/**
	 * Must be called before setup, which allocates the filter local; it also changes the reported
	 * net stack usage.
	 */
	public final void markForCompose()
	{
		m_isCompose = true;
	}
}
