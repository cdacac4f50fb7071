package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TraceOutputSequence;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Trace: is a physical operator that implements the <code>trace</code> function.
 * <p/>
 * This operator writes a label followed by the values of its argument sequence to the trace output, and passes the
 * values of its <code>Provider</code> on unchanged.
 */
public class Trace extends AbstractProvider implements Refinable
{
    // Instance Data
    /**
     * The input <code>Provider</code> that returns a sequence.
     */
    protected Provider m_provider;

    /**
     * The label which gets printed out.
     */
    protected SaveAtomic m_label;

    /**
     * Status flag, set once a value has been traced; reset together with the provider.
     */
    private VarReference m_statusVar;

    // class static structures
    /**
     * This is the <code>CLASS</code> of this physical operator.
     */
    public static final ClassInfo CLASS = new ClassInfo(Trace.class);
    /**
     * Descriptor for the static helper safeStoreAll(InputSequence, OutputSequence, boolean),
     * invoked from the generated code for a non-singleton provider.
     */
    public static final MethodInfo SAFE_STORE_ALL = new MethodInfo(CLASS,
                                                                   "safeStoreAll",
                                                                   new Class[]{InputSequence.class, OutputSequence.class, boolean.class},
                                                                   void.class);


    //
    // Constructors
    //

    /**
     * Initialize an instance of this class with the specified <code>Provider</code> and label.
     *
     * @param expression
     * @param provider
     * @param label
     */
    public Trace(XQueryExpression expression,
                 Provider provider,
                 SaveAtomic label)
    {
        super(expression);

        assert (provider != null) : "Trace(): provider is null.";
        assert (label != null) : "Trace(): label is null.";

        m_provider = provider;
        m_label = label;

        // When the provider is in input mode 4, it is switched to mode 0 before any code is
        // generated, so that its values can be read for tracing.
        if(m_provider.getInputMode() == 4)
            m_provider.require(Provider.STORE_ALL);
    }

    // implementation of Operator

    /**
     * Render this operator as a physical plan element.
     *
     * @param tables nameTable
     * @param output     replyBuffer
     * @param depth
     * @throws TLException
     */
    public void render(QNameTable tables,
                       OutputSequence output,
                       int depth)
        throws TLException
    {
        // Only the element itself is written, with index 1 and no children; the provider is not
        // rendered beneath it.
        output.storeElement(1, Physical.NAMESPACE_PREFIX, tables.get("http://www.rainingdata.com/xquery/physical-plan", "trace"), depth, null, false);
    }

    // interface Provider

    /**
     * Return the number of values needed on the operand stack by the generated code.
     *
     * @return The number of values needed on the operand stack by the generated code.
     */
    public final short getStackUsage()
    {
        // Seven is the peak operand stack depth reached by either branch of the generated code,
        // including the duplicated operands and the call arguments.
        return 7;
    }

    /**
     * Return the net change of the operand stack size caused by the generated code.
     *
     * @return zero, the net change of the operand stack size caused by the generated code.
     */
    public final short getStackNetUsage()
    {
        // The generated code leaves the operand stack as it found it.
        return 0;
    }

    public final void setup(CompilerCache compilerCache)
    {
        super.setup(compilerCache);

        // A boolean local of the generated method. It is false until a value has been traced and
        // is passed to both TraceOutputSequence.LABEL and safeStoreAll.
        m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
    }

    /**
     * Generate the initialization code for this operator.
     *
     * @param compilerCache     CompilerCache
     * @param out  OutputStream
     * @return OutputStream
     */
    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        // reset working state of this operator
        out.push(false);
        // The flag must be cleared before the first value, otherwise the first LABEL call would
        // see a stale value.
        out.store(m_statusVar);

        return out;
    }

    protected ByteCodeOutputStream render(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        // Registering this operator makes its preamble run, which resets the status flag in the
        // generated code.
        compilerCache.addInitializer(this);

        // A singleton value is stored directly with STORE_ATOMIC. A sequence goes through
        // safeStoreAll, which also handles null and empty input.
        if(m_provider.isSingleton())
        {
            // write the label, then store the single value into the trace output
            out.dup();
            // The duplicated value is paired with the trace output, so that the output and the
            // value become the STORE_ATOMIC arguments left beneath the LABEL call.
            out.load(XQueryClassInstance.TRACE_INDEX);
            out.swap();
            out.dup2();
            // The emptiness test of the value is one of the arguments to LABEL.
            out.invoke(XMLTypes.IS_EMPTY);

            m_label.push(out);

            // prepare parameters for trace sequence
            out.swap();
            // The status flag is the last LABEL argument. Its value differs between the first
            // traced value and the later ones.
            out.load(m_statusVar);
            out.invoke(TraceOutputSequence.LABEL);

            // now safe to store atomic
            out.invoke(XMLIO.STORE_ATOMIC);
        }
        else
        {
            // XOR of the duplicated int with 0 leaves the int unchanged. It sits under the trace
            // output as a LABEL argument, next to the duplicated sequence.
            out.dup2();
            out.push(0);
            out.write(ByteCode.IXOR);

            out.load(XQueryClassInstance.TRACE_INDEX);
            out.swap();

            m_label.push(out);

            // prepare parameters for trace sequence
            out.swap();
            out.load(m_statusVar);
            out.invoke(TraceOutputSequence.LABEL);

            // push the parameters for generating SAFE_STORE_ALL and invoke
            out.load(XQueryClassInstance.TRACE_INDEX);
            // The status flag becomes handlingTheExit, so an empty sequence writes the empty
            // marker only while the flag is still false.
            out.load(m_statusVar);
            out.invoke(SAFE_STORE_ALL);
        }

        // close the traced fragment and remember that a value has been traced
        out.load(XQueryClassInstance.TRACE_INDEX);
        // DELIMIT ends each traced fragment, so that successive traced values stay separate in the
        // trace output.
        out.invoke(TraceOutputSequence.DELIMIT);

        out.push(true);
        // Set after every traced value, so later values are reported as continuations until the
        // flag is reset by the preamble or by resetProvider.
        out.store(m_statusVar);

        return out;
    }

    public final void takeControl(ByteCodeOutputStream out)
    {
        m_provider.takeControl(out);
    }

    public final Source getOrigin()
    {
        return m_provider.getOrigin();
    }

    public final int getQueriableIndex()
    {
        return m_provider.getQueriableIndex();
    }

    public final void require(int requirement)
    {
        m_provider.require(requirement);
    }

    public final Provider getActual()
    {
        return m_provider.getActual();
    }

    public final void resetProvider(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        m_provider.reset(compilerCache, out);
        m_label.reset(compilerCache, out);
        out.push(false);
        // Rewinding the provider also clears the flag, so the next pass traces its first value
        // again as a first value.
        out.store(m_statusVar);
    }

    public void restart(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        m_provider.restart(compilerCache, out);
    }

    public final Provider getBase()
    {
        return m_provider.getBase();
    }

    public final Provider indirect(XQueryExpression expression,
                                   int mode,
                                   int type,
                                   boolean reset)
    {
        return m_provider.indirect(expression, mode, type, reset);
    }

    public final boolean isSingleton()
    {
        return m_provider.isSingleton();
    }

    public final void push(CompilerCache cache,
                           ByteCodeOutputStream out)
    {
        m_provider.push(cache, out);
    }

    // Implementations of Refinable and ChildReference
    public boolean isRefinable()
    {
        return m_provider.isRefinable();
    }

    public int getType()
    {
        return m_provider.getType();
    }

    public boolean isVarying()
    {
        return m_provider.isVarying();
    }

    public final Refinable getParent()
    {
        // Assumes the provider implements Refinable; a ClassCastException is thrown if it does
        // not.
        return (Refinable)m_provider;
    }

    public ChildReference direct(XQueryExpression expression,
                                 int mode,
                                 int posture,
                                 MetaReferenceSet included,
                                 int type)
    {
        ChildReference reference = ((Refinable)m_provider).direct(expression, mode, posture, included, type);
        // The child reference is re-parented to this operator, so references go through the trace
        // rather than straight to the provider.
        reference.setParent(this);
        return reference;
    }

    public void reference(ByteCodeOutputStream out,
                          CompilerCache cache)
    {
        ((Refinable)m_provider).reference(out, cache);
    }

    public boolean isSingleBinding()
    {
        return ((Refinable)m_provider).isSingleBinding();
    }

    public MetaReferenceSet getIncluded()
    {
        return ((Refinable)m_provider).getIncluded();
    }

    public boolean isChildReference()
    {
        return false;
    }

    // helper function
    public static void safeStoreAll(InputSequence in,
                                    OutputSequence out,
                                    boolean handlingTheExit)
        throws TLException
    {
        // A null sequence writes nothing at all.
        if(in != null)
        {
            if(in.isEmpty())
            {
                // Empty input writes XSBoolean.EMPTY only while handlingTheExit is false;
                // otherwise nothing is written.
                if(!handlingTheExit)
                    out.storeTypedValue(XSBoolean.EMPTY);
            }
            else
            {
                // The 0 is the storeAll flag argument as this call uses it.
                in.storeAll(out, 0);
            }
        }
    }
}
