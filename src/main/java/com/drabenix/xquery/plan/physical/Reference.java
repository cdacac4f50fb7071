/*
 * Generates bytecode for one navigation step that loads an input sequence from its parent along an
 * axis, and it builds further steps that hang off that step. preamble first has the parent emit
 * its reference. It then pushes the lexical form, axis, input mode, reset flag and ordering flag
 * for InputSequence.LOAD, and saves the loaded sequence in this step's sequence slot. It can
 * switch the sequence to iteration and includes the meta nodes before the superclass preamble
 * runs. directImpl makes a child of this step, while newIndirect attaches a new direct Reference
 * to whichever parent it is given.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

public class Reference extends AbstractReference {

	/**
	 * Local name returned by getLocalName, shared by every instance.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString("reference");

	/**
	 * Same as the full constructor with isParentDirect set to false.
	 */
	public Reference(XQueryExpression calledFrom, int axis, MetaReferenceSet included, Refinable parent, int type, int inputMode, boolean isDirect) {
		this(calledFrom, axis, included, parent, type, inputMode, isDirect, false);
	}

	/**
	 * Preconditions: included is non-null and not compound, and parent is non-null. Every
	 * Reference sets an entry point.
	 */
	public Reference(XQueryExpression calledFrom, int axis, MetaReferenceSet included, Refinable parent, int type, int inputMode, boolean isDirect, boolean isParentDirect) {
		super(calledFrom, axis, isDirect, included, isParentDirect);
		assert included != null;
		assert parent != null;
		assert !included.isCompound();
		m_parent = parent;
		m_type = type;
		m_setsEntryPoint = true;
		m_inputMode = inputMode;
	}

	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// The parent's reference goes first, so the arguments reach InputSequence.LOAD in the
		// order parent, lexical form, axis, input mode, reset flag, order flag.
		m_parent.reference(byteCodeOutputStream, cache);
		byteCodeOutputStream.push(getLexicalForm());
		byteCodeOutputStream.push(m_axis);
		byteCodeOutputStream.push(getInputMode());
		byteCodeOutputStream.push(isResetRequired());
		// A step counted by position keeps its axis order (a reverse axis answers nearest first);
		// otherwise its nodes come in document order.
		byteCodeOutputStream.push(getPathCounter() == null);
		byteCodeOutputStream.invoke(InputSequence.LOAD);

		checkTracing(cache, byteCodeOutputStream);
		// One copy of the loaded sequence is saved in the sequence slot and the other stays on the
		// stack for the steps below.
		byteCodeOutputStream.dup();
		byteCodeOutputStream.store(getSequenceIndex());

		if (isIterated()) {
			byteCodeOutputStream.dup();
			byteCodeOutputStream.checkCast(getLexicalForm(), com.drabenix.xquery.io.Iterable.CLASS);
			// USE_ITERATION receives the negation of isSequentialNodeIterationAllowed.
			byteCodeOutputStream.push(!isSequentialNodeIterationAllowed());
			byteCodeOutputStream.invoke(com.drabenix.xquery.io.Iterable.USE_ITERATION);
		}

		includeMetaNodes(byteCodeOutputStream, getIncluded(), isGenericallyDecorated());
		// Drops the value still on the stack before the superclass preamble runs.
		byteCodeOutputStream.pop();
		return super.preamble(cache, byteCodeOutputStream);
	}

	/**
	 * If m_isSubsumed, we will not use the links of this step but its parent and this step's position.
	 */
	public void trackPosition() {
		if (m_isSubsumed) {
			m_parent.trackPosition();
		} else {
			super.trackPosition();
		}
	}

	/**
	 * The child's parent is this step, and it is built with both isDirect and isParentDirect
	 * false.
	 */
	protected final AbstractReference directImpl(XQueryExpression calledFrom, int axis, int inputMode, MetaReferenceSet included, int type) {
		return new Reference(calledFrom, axis, included, this, type, inputMode, false);
	}

	protected CharArrayReference getLocalName() {
		return LOCAL_NAME;
	}

	/**
	 * When displaceable, the new reference uses axis 7 and hangs off this step. Otherwise it keeps
	 * this step's axis and hangs off this step's parent, which makes it a sibling. displaceable is
	 * passed on as isParentDirect.
	 */
	public Refinable getIndirect(XQueryExpression calledFrom, int inputMode, int type, boolean displaceable) {
		if (displaceable) {
			return newIndirect(calledFrom, 7, this, type, inputMode, displaceable);
		}
		return newIndirect(calledFrom, getAxis(), m_parent, type, inputMode, displaceable);
	}

	protected ChildReference newIndirect(XQueryExpression calledFrom, int axis, Refinable parent, int type, int inputMode, boolean isDirect) {
		// The new reference hangs off the given parent;
		// it is always built as direct and registered through addReference.
		return (Reference) addReference(new Reference(calledFrom, axis, m_included.indirect(), parent, type, inputMode, true, isDirect));
	}
}
