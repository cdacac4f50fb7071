/*
 * Marks an unconditional jump in a physical plan. During bytecode generation it writes a GOTO
 * opcode and then hands the stream to the target step's takeControl. In the XML plan dump it
 * appears as an empty "goto" element. It needs no preamble and uses no operand stack.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public class Goto extends AbstractPhysicalStep {
	/**
	 * The jump target, supplied at construction and asserted non-null there.
	 */
	protected PhysicalStep m_goto;
	private static final CharArrayReference LOCAL_NAME = new CharString("goto");
	
	public Goto(PhysicalStep goTo) {
		assert goTo != null: "Goto(): goTo is null.";
		m_goto = goTo;
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.Render#render(com.drabenix.util.xml.QNameTable, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert nameTable != null: "Branch::render(): nameTable is null.";
		assert outputSequence != null: "Branch::render(): outputSequence is null.";

		QName branch = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);

		int position = 0;
		// The pre-increment makes the element's position 1. It is written at the caller's depth
		// with no attributes or children.
		outputSequence.storeElement(++position, Physical.NAMESPACE_PREFIX, branch, depth, null, true);
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.Render#getStackUsage()
	 */
	public final short getStackUsage() {
		// A jump pushes and pops nothing, so both the peak and the net stack usage are zero.
		return 0;
	}
	/**
	 * @see com.drabenix.xquery.plan.physical.Render#getStackNetUsage()
	 */
	public final short getStackNetUsage() {
		return 0;
	}
	/**
	 * @see com.drabenix.xquery.plan.physical.Render#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// There is no state to initialise, so the stream is returned untouched.
		return byteCodeOutputStream;
	}
	/**
	 * @see com.drabenix.xquery.plan.physical.Render#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		assert byteCodeOutputStream != null: "Goto::render(): byteCodeOutputStream is null.";
		
		// The GOTO opcode must be written before takeControl is called, so the target sees the
		// stream positioned right after the opcode.
		byteCodeOutputStream.write(ByteCode.GOTO);
		m_goto.takeControl(byteCodeOutputStream);
		return byteCodeOutputStream;
	}
}
