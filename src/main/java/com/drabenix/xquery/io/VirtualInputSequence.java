/*
 * Stands for one of several input sequences, chosen at read time by the index held in a
 * VirtualHierarchy. associate fills one slot of an array sized by targetOpCount, and
 * getInputSequence returns the slot that the hierarchy's index names, or EmptySequence while that
 * index is negative. Because the index lives in the hierarchy, one call to target switches every
 * VirtualInputSequence built on that hierarchy at once.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

public class VirtualInputSequence extends AbstractInputSequenceDecorator {
    private final String m_lexical;
    private final VirtualHierarchy m_hierarchy;
    private final InputSequence[] m_inputSequences;

    public static final ClassInfo CLASS = new ClassInfo(VirtualInputSequence.class);

    public static final MethodInfo CREATE = new MethodInfo(CLASS, "create",
        new Class[] { VirtualHierarchy.class, String.class, Integer.TYPE },
        VirtualInputSequence.class);

    public static final MethodInfo ASSOCIATE = new MethodInfo(CLASS, "associate",
        new Class[] { Integer.TYPE, InputSequence.class }, Void.TYPE);

    VirtualInputSequence(final VirtualHierarchy hierarchy, final String lexical,
            final int targetOpCount) {
        super(EmptySequence.getInstance());
        m_hierarchy = hierarchy;
        m_lexical = lexical;
        m_inputSequences = new InputSequence[targetOpCount];
    }
    
    /**
     * Ends every slot even after one fails and rethrows the last TLException caught. Every slot
     * must be associated first, since a null slot raises NullPointerException, which is not caught
     * here.
     */
    public void end() throws TLException {
        TLException excp = null;
        for (int i = 0; i < m_inputSequences.length; ++i) {
            try {
                m_inputSequences[i].end();
            }
            catch (final TLException exception) {
                excp = exception;
            }
        }
        if (excp != null) throw excp;
    }
    
    /**
     * An index at or above targetOpCount throws ArrayIndexOutOfBoundsException.
     */
    public InputSequence getInputSequence() {
        return (m_hierarchy.getIndex() >= 0) ?
            m_inputSequences[m_hierarchy.getIndex()] : EmptySequence.getInstance();
    }
    
    public String toString() {
        return m_lexical + " - " + getInputSequence();
    }
    
    public static VirtualInputSequence create(final VirtualHierarchy hierarchy,
            final String lexical, final int targetOpCount) {
        return new VirtualInputSequence(hierarchy, lexical, targetOpCount);
    }
    
    public final void associate(final int index, final InputSequence inputSequence) {
        // index must lie in 0 to targetOpCount - 1; the slot is overwritten if it was already set.
        m_inputSequences[index] = inputSequence;
    }
}
