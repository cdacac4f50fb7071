/*
 * Supplies input node sequences to the compiled query and emits the bytecode that creates, tests,
 * loads and resets the InputSequence kept in one local variable. Callers derive views of the same
 * input through direct and indirect, which may create child references. Those children are kept in
 * order, and entry-point setup and resets walk them in that order. A data source can subsume an
 * AbstractReference; it then takes that reference's input mode, requirements, position generator
 * and lexical form, and passes restriction hooks on to it. The input mode starts flexible at 4 and
 * is narrowed by require, indirect or subsume.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.NullIterator;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The base class for physical steps that provide sequences of input nodes.
 *
 */

public abstract class AbstractDataSource extends AbstractRefinable implements Refinable
{
    /**
     * The constructor asserts that the mode is legal. It is changed from 4 by require and
     * indirect, and it is overwritten by subsume.
     */
    private int m_inputMode;
    /**
     * Set by the first call to indirect and never cleared in this class.
     */
    private boolean m_isPinned;
    /**
     * Set only by require(Provider.UPDATE).
     */
    private boolean m_isForUpdate;

    /**
     * This is a reference to another RefinableNode for which this node is
     * being optimized to defer its function (if such a reference has been
     * set).
     */
    protected AbstractReference m_reference;

    /**
     * This local variable contains the index (in the evaluation frame) of an
     * InputSequence object that is used to supply input nodes to both the
     * current RefinableNode, as well as to any ChildReferences that are defined.
     *
     */

    private VarReference m_inputIndex;

    /**
     * All child references created by this data source.
     */
    private List<ChildReference> m_children;

    protected AbstractDataSource(XQueryExpression lexicalForm, int inputMode)
    {
        super(lexicalForm);
        assert InputMode.isLegalInputMode(inputMode): "AbstractDataSource(): illegal input mode.";
        // Because this flag is set, install in the base step does not call setEntryPoint itself,
        // so subclasses must call it from their own rendering.
        m_setsEntryPoint = true;
        m_inputMode = inputMode;
    }

    /** @see com.drabenix.xquery.plan.physical.PhysicalStep#setup(com.drabenix.xquery.codegen.CompilerCache) */
    public void setup(CompilerCache cache)
    {
        super.setup(cache);

        // getSequenceIndex may already have allocated the local; the null check keeps a single
        // InputSequence slot shared by this node and its children.
        if (m_inputIndex == null)
        {
            m_inputIndex = VarReference.create(getClassInfo(), cache);
        }
    }

    /**
     * Subclasses may override this to change the type of the local that holds the sequence.
     */
    protected ClassInfo getClassInfo() { return InputSequence.CLASS; }

    /** @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#setEntryPoint(com.drabenix.xquery.codegen.ByteCodeOutputStream, com.drabenix.xquery.codegen.CompilerCache) */
    public void setEntryPoint(ByteCodeOutputStream byteCodeOutputStream, CompilerCache codegenCache)
    {
        // Restrictions for this node and any subsumed reference are set up and emitted before the
        // children define theirs and before super.setEntryPoint runs, so all of this code comes
        // ahead of that call's output in the stream.
        setupDynamicRestrictions(codegenCache);
        installDynamicRestrictions(codegenCache, byteCodeOutputStream);

        if (m_children != null)
        {
            Iterator<ChildReference> cursor = m_children.iterator();

            while (cursor.hasNext())
            {
                ChildReference child = cursor.next();
                child.defineDynamicRestrictions(codegenCache, byteCodeOutputStream);
            }
        }// END: if

        super.setEntryPoint(byteCodeOutputStream, codegenCache);
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#getLexicalForm()
     */

    public XQueryExpression getLexicalForm()
    {
        // A subsumed reference supplies the lexical form, so error messages and child references
        // report the referenced expression.
        return (m_reference != null) ? m_reference.getLexicalForm() : super.getLexicalForm();
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#isSingleton()
     */
    public final boolean isSingleton()
    {
        return false;
    }

    /**
     * @see Refinable#direct(XQueryExpression, int, int, MetaReferenceSet, int)
     */

    public final ChildReference direct(XQueryExpression lexicalForm, int childNodeKind, int inputMode, MetaReferenceSet metaNodes, int returnMode)
    {
        // The child is registered in m_children, so later entry-point setup, restart and
        // resetProvider reach it.
        return addChild(newReference(lexicalForm, childNodeKind, metaNodes, returnMode, inputMode, false, false));
    }

    /**
     * @see Refinable#indirect(XQueryExpression, int, int, boolean)
     */

    public final Provider indirect(XQueryExpression lexicalForm, int sequenceKind, int inputMode, boolean lturnMode)
    {
    		// Any indirect request pins the source, whether or not a child reference results.
    		m_isPinned = true;
        // A break means this source can serve the requested sequence kind itself and is wrapped in
        // an Indirect. Any other path returns a new child of node kind 7 with the requested kind
        // as its input mode. For example, mode 1 with kind 4 yields a child reference, while mode
        // 4 with kind 0 narrows the mode to 0 and yields an Indirect.
        switch(m_inputMode)
        {
            // Mode 0 serves kinds 4 and 0 directly.
            case 0:
            	if(sequenceKind == 4 || sequenceKind == 0)
            		break;
				// The child uses this node's lexical form, not the caller's. It takes the subsumed
				// reference's included set and type, or else INCLUDE_ALL and 4.
				return (m_reference != null) ? 
					addChild(newReference(getLexicalForm(), 7, m_reference.m_included, 
							m_reference.m_type, sequenceKind, true, false)) : 
					addChild(newReference(getLexicalForm(), 7, Refinable.INCLUDE_ALL, 
							4, sequenceKind, true, false));
                
            // Mode 1 serves only kind 1 directly.
            case 1:
            	if(sequenceKind == 1)
            		break;
				return (m_reference != null) ? 
					addChild(newReference(getLexicalForm(), 7, m_reference.m_included, 
							m_reference.m_type, sequenceKind, true, false)) : 
					addChild(newReference(getLexicalForm(), 7, Refinable.INCLUDE_ALL, 
							4, sequenceKind, true, false));
                
            // The flexible mode 4 accepts kind 4 unchanged and commits to mode 0 when kind 0 is
            // requested.
            case 4:
            	if(sequenceKind == 4)
            		break;
            	if(sequenceKind == 0)
            		m_inputMode = 0;
            	else
            		return (m_reference != null) ? 
            			addChild(newReference(getLexicalForm(), 7, m_reference.m_included, 
						m_reference.m_type, sequenceKind, true, false)) : 
						addChild(newReference(getLexicalForm(), 7, Refinable.INCLUDE_ALL, 
								4, sequenceKind, true, false));
            	break;
            	            		
            // Any other mode is served directly only when the kind matches it exactly.
            default:
            	if(sequenceKind != m_inputMode)
					return (m_reference != null) ? 
						addChild(newReference(getLexicalForm(), 7, m_reference.m_included, 
								m_reference.m_type, sequenceKind, true, false)) : 
								addChild(newReference(getLexicalForm(), 7, Refinable.INCLUDE_ALL, 
										4, sequenceKind, true, false));                
        }
        return new Indirect(lexicalForm, this, lturnMode);
    }

    /**
     * @see Refinable#isChildReference()
     */

    public final boolean isChildReference()
    {
        return false;
    }

    public final Refinable getParent()
    {
        return null;
    }

    public final MetaReferenceSet getIncluded()
    {
        // Without a subsumed reference every meta node is included.
        return (m_reference != null) ? m_reference.getIncluded() : INCLUDE_ALL;
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
        //----------------------------------------------------------------------
        // Leaves the input sequence on the stack, followed by a flag that is
        // true when the sequence is not empty.
        //----------------------------------------------------------------------

        byteCodeOutputStream.load(getSequenceIndex(cache));
        // The duplicate keeps the sequence on the stack beneath the flag. XOR with true inverts
        // IS_EMPTY, so an empty sequence gives 1 ^ 1 = 0 and a non-empty one gives 0 ^ 1 = 1.
        byteCodeOutputStream.dup();
        byteCodeOutputStream.invoke(InputSequence.IS_EMPTY);
        byteCodeOutputStream.push(true);
        byteCodeOutputStream.write(ByteCode.IXOR);
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Refinable#restart(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */

    public void restart(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Callers must have marked the reset, through require(Provider.RESET) or equivalent, before
        // asking for restart code.
        assert isResetRequired(): "LoadDocument::restart(): reset not marked.";

        // The sequence is reset first, then the position, then each child in insertion order.
        byteCodeOutputStream.load(getSequenceIndex(cache));
        byteCodeOutputStream.invoke(InputSequence.RESET);
        resetPosition(cache, byteCodeOutputStream);

        if (m_children != null)
        {
            Iterator<ChildReference> cursor = m_children.iterator();

            while (cursor.hasNext())
            {
                AbstractReference child = (AbstractReference) cursor.next();
                child.resetChildren(cache, byteCodeOutputStream);
            }
        }// END: if
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#getInputMode()
     */

    public final int getInputMode()
    {
        return m_inputMode;
    }

    public void require(int requirement)
    {
    	// Requirement 0 or 8 turns the flexible mode 4 into mode 0, and requirement 1 turns it into
    	// mode 8. Other modes are left as they are, and requirement 6 only marks the source for
    	// update. The base class records every requirement as well.
    	switch(requirement)
    	{
    		case Provider.STORE_ALL:
    		case Provider.SEQUENTIAL_ITERATION:
    			if(m_inputMode == 4)
    				m_inputMode = 0;
    			break;
    		case Provider.GET_TYPED_VALUE:
    			if(m_inputMode == 4)
    				m_inputMode = 8;
    			break;
    		case Provider.UPDATE:
    			m_isForUpdate = true;
    	}
    	// Runs after the switch, so by the time the base class sees the requirement, the mode has
    	// already been narrowed.
    	super.require(requirement);
    }

    /**
     * @see Refinable#isTracingEnabled()
     */

    public boolean isTracingEnabled()
    {
        // Tracing is on if either this node or its subsumed reference enables it.
        return super.isTracingEnabled() || ((m_reference != null) && m_reference.isTracingEnabled());
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#reference(com.drabenix.xquery.codegen.ByteCodeOutputStream, com.drabenix.xquery.codegen.CompilerCache)
     */

    public final void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache)
    {
        assert byteCodeOutputStream != null: "AbstractDataSource::reference(): byteCodeOutputStream is null.";
        // Loads the same local that push and generateCreate use, so callers receive the
        // InputSequence object itself.
        byteCodeOutputStream.load(getSequenceIndex(cache));
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Refinable#resetProvider(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
     */
    public void resetProvider(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Unlike restart, this asserts nothing and emits reset code only when a reset has been
        // required. The position generator is reset before the sequence.
        super.resetProvider(cache, byteCodeOutputStream);

        if (isResetRequired())
        {
			if(m_positionGenerator!= null)
				m_positionGenerator.reset(cache, byteCodeOutputStream);

			//----------------------------------------------------------------------
			// DataSource reset.
			//----------------------------------------------------------------------
			byteCodeOutputStream.load(getSequenceIndex(cache));
			byteCodeOutputStream.invoke(InputSequence.RESET);

			//----------------------------------------------------------------------
			// Child reset
			//----------------------------------------------------------------------

			if (m_children != null)
			{
				Iterator<ChildReference> cursor = m_children.iterator();
				while (cursor.hasNext())
				{
					AbstractReference child = (AbstractReference) cursor.next();
					child.resetChildren(cache, byteCodeOutputStream);
				}// END: while
			}// END: if
        }
    }

    protected void setupDynamicRestrictions(CompilerCache cache)
    {
        super.setupDynamicRestrictions(cache);

        // Each restriction hook runs the base behaviour first and then the subsumed reference's,
        // so the reference's code follows this node's.
        if (m_reference != null)
        {
            m_reference.setupDynamicRestrictions(cache);
        }
    }

    protected void installDynamicRestrictions(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
        super.installDynamicRestrictions(cache, byteCodeOutputStream);

        if (m_reference != null)
        {
            m_reference.installDynamicRestrictions(cache, byteCodeOutputStream);
        }
    }

    protected void cleanUpDynamicRestrictions(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
        super.cleanUpDynamicRestrictions(cache, byteCodeOutputStream);

        if (m_reference != null)
        {
            m_reference.cleanUpDynamicRestrictions(cache, byteCodeOutputStream);
        }
    }

    protected void resetDynamicRestrictions(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
        super.resetDynamicRestrictions(cache, byteCodeOutputStream);

        if (m_reference != null)
        {
            m_reference.resetDynamicRestrictions(cache, byteCodeOutputStream);
        }
    }

    public final boolean hasSubsumedReference()
    {
        return m_reference != null;
    }

    protected final boolean isForUpdate()
    {
        return m_isForUpdate;
    }

    /**
     * This factory method is used to initialize new ChildReference
     * objects, which are sub-classed, based on the memory and storage
     * architecture.
     */

    protected abstract ChildReference newReference(XQueryExpression lexicalForm, int childNodeKind, MetaReferenceSet metaNodes,
            int returnMode, int inputMode, boolean lturnMode, boolean firstReference);

    private ChildReference addChild(ChildReference child)
    {
        // The list is created on first use. children() falls back to an empty iterator while it is
        // null.
        if (m_children == null)
        {
            m_children = new ArrayList<ChildReference>();
        }
        // Entries are always appended, so traversal follows creation order.
        m_children.add(child);

        return child;
    }

    protected final VarReference getSequenceIndex(CompilerCache cache)
    {
        // Lazy creation matches setup, so code generated before setup still gets a single shared
        // local.
        if (m_inputIndex == null)
        {
            m_inputIndex = VarReference.create(getClassInfo(), cache);
        }
        return m_inputIndex;
    }

    protected final boolean isPinned()
    {
        return m_isPinned;
    }

    /**
     * Indicates that this node has a reference that it can subsume, thus
     * relegating this node to a pass-thru for the referenced node.
     *
     * @param reference The subsumed node.
     */

    protected final void subsume(AbstractReference reference)
    {
        //----------------------------------------------------------------------
        // Subsume the specified node.
        //----------------------------------------------------------------------

        m_reference = reference;
        // The reference's mode replaces any narrowing done earlier. Because the require calls
        // below run afterwards, a copied mode 4 can still be narrowed to 0 or 8.
        m_inputMode = m_reference.getInputMode();

		if (m_reference.isResetRequired())
		{
			require(Provider.RESET);
		}

        if (m_reference.isLastSaved())
        {
            saveLast();
        }

		if (!isPositionTracked() && m_reference.isPositionTracked())
		{
			trackPosition();
		}

        if (m_reference.isStoreAllRequired())
        {
            require(Provider.STORE_ALL);
        }

        if (m_reference.isNodeIterationRequired())
        {
            require(Provider.ITERATION);
        }

        if (m_reference.isSequentialNodeIterationAllowed())
        {
            require(Provider.SEQUENTIAL_ITERATION);
        }

		// When both nodes have a position generator, the reference's becomes current and this
		// node's earlier one is linked to it as its next counter.
		if(m_positionGenerator == null)
			m_positionGenerator = m_reference.m_positionGenerator;
		else if(m_reference.m_positionGenerator != null)
		{
			m_reference.m_positionGenerator.setNextCounter(m_positionGenerator);
			m_positionGenerator = m_reference.m_positionGenerator;
		}

        // The reference is told that it was subsumed only after all of its state has been copied.
        m_reference.subsume();
    }

    protected final void generateCreate(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache)
    {
        // The top of the stack is duplicated before the lexical form, axis, input mode and reset
        // flag are pushed as arguments to CREATE. The axis defaults to 7 when there is no subsumed
        // reference.
        byteCodeOutputStream.dup();
        byteCodeOutputStream.push(getLexicalForm());
        byteCodeOutputStream.push((m_reference != null) ? m_reference.m_axis : 7);
        byteCodeOutputStream.push(getInputMode());
        byteCodeOutputStream.push(isResetRequired());
        byteCodeOutputStream.invoke(InputSequence.CREATE);
        // Meta-node inclusion and tracing are emitted after CREATE, with generic decoration taken
        // from the reference or false.
        includeMetaNodes(byteCodeOutputStream, getIncluded(), (m_reference != null) ? m_reference.isGenericallyDecorated() : false);
        checkTracing(cache,  byteCodeOutputStream);
    }

    protected final Iterator<ChildReference> children()
    {
        return (m_children != null) ? m_children.iterator() : NullIterator.getInstance();
    }
}
