package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

/**
 <code>UDFReference</code> is a reference to an argument sequence of a user-defined function.

 */
public class UDFReference extends AbstractReference
{
    /**
     * Index of the <code>InputSequence</code> that is provided for this reference.
     */
    private final int m_inputSequenceIndex;
    private static final CharArrayReference LOCAL_NAME = new CharString("udf-reference");

    /**
     * Initialize the instance
     *
     * @param parent
     * @param source
     * @param axis
     * @param posture
     * @param included
     * @param type
     * @param isSingleton
     */
    public UDFReference(XQueryExpression parent,
                        Refinable source,
                        int axis,
                        int posture,
                        MetaReferenceSet included,
                        int type,
                        boolean isSingleton)
    {
        this(parent, source, axis, posture, included, type, isSingleton, false);
    }

    /**
     * Initialize the instance
     *
     * @param parent
     * @param source
     * @param axis
     * @param posture
     * @param included
     * @param type
     * @param isSingleton
     * @param isVarying
     */
    public UDFReference(XQueryExpression parent,
                        Refinable source,
                        int axis,
                        int posture,
                        MetaReferenceSet included,
                        int type,
                        boolean isSingleton,
                        boolean isVarying)
    {
        super(parent, axis, isSingleton, included, isVarying);

        setInputMode(posture);
        m_type = type;
        m_parent = source;

        // Every UDFReference sets a function entry point.
        m_inputSequenceIndex = ((ArgumentProvider)getOrigin()).getNextIndex();
        m_setsEntryPoint = true;
    }

    protected CharArrayReference getLocalName()
    {
        return LOCAL_NAME;
    }

    // implementation of Refinable and ChildReference

    /**
     * Return a new, independent <code>Refinable</code> on the self axis of this <code>Refinable</code>.
     *
     * @param parent
     * @param inputMode
     * @param type
     * @param isVarying
     * @return Refinable
     */
    public Refinable getIndirect(XQueryExpression parent,
                                 int inputMode,
                                 int type,
                                 boolean isVarying)
    {
        // The new reference is always a singleton on the self axis (7) of the item this one is on
        // (a self-axis reference shares its parent), with indirect copies of the included meta
        // references.
        return addReference(new UDFReference(parent, getAxis() == 7 ? m_parent : this, 7, inputMode, m_included.indirect(), type, true, isVarying));
    }

    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        assert (compilerCache != null) : "PhysicalReference::render(): compilerCache is null.";
        assert (out != null) : "PhysicalReference::render(): byteCodeOutputStream is null.";

        ConstantPool constantPool = compilerCache.getConstantPool();

        assert (constantPool != null) : "PhysicalReference::render(): constantPool is null.";

        // Pushes the parent sequence, the first argument to InputSequence.LOAD.
        m_parent.reference(out, compilerCache);

        out.push(getLexicalForm());
        out.push(m_axis);
        out.push(m_inputMode);
        out.push(isResetRequired());
        out.push(isParentDirect());

        // Call InputSequence.load()
        out.invoke(InputSequence.LOAD);

        // Duplicate the loaded sequence (dup) so that
        // one copy remains on the stack after the STORE.
        out.write(ByteCode.DUP);
        out.store(getSequenceIndex());

        // Include the meta nodes of this reference.
        includeMetaNodes(out, getIncluded());

        // pop the extra copy from the stack (pop).
        out.write(ByteCode.POP);

        return super.preamble(compilerCache, out);
    }

    protected final AbstractReference directImpl(XQueryExpression parent,
                                                 int axis,
                                                 int posture,
                                                 MetaReferenceSet included,
                                                 int type)
    {
        // A direct child refines this reference and is not a singleton; it also takes its own next
        // argument index from the origin.
        return new UDFReference(parent, this, axis, posture, included, type, false);
    }

    public int getIndex()
    {
        return m_inputSequenceIndex;
    }
}
