/*
 * Emits bytecode that loads the dynamic context, calls its cancellation check, duplicates the
 * result and branches on it with IFEQ, then hands control to the target step. It also renders
 * itself as an ignore-empty element whose target attribute holds the target's string form, and it
 * reports zero stack usage and zero net usage.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * IgnoreEmpty checks the dynamic context for cancellation and then
 * passes control along to its target.
 */
public class IgnoreEmpty extends AbstractPhysicalStep {
	/**
	 * The step that receives control after the check; its toString value also becomes the rendered
	 * target attribute.
	 */
	private PhysicalStep m_target;

	private CharArrayReference LOCAL_NAME = new CharString("ignore-empty");
	private static final String TARGET = "target";

	// Constructor
	public IgnoreEmpty(PhysicalStep target) {
		m_target = target;
	}

	//XMLizable
	public void render(QNameTable qNameTable, OutputSequence contentHandler, int level)
		throws TLException
	{
		contentHandler.storeElement(0,
									Physical.NAMESPACE_PREFIX,
									qNameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
									level,
									null,
									false);
		// The attribute is stored one level below the element, at level+1; the closing boolean is
		// true here and false on the element.
		contentHandler.storeAttribute(1,
					   null,
					   qNameTable.get(null, TARGET),
					   new CharString(m_target.toString()),
					   level+1,
					   null,
					   null,
					   true);
	}

	public short getStackUsage() {
		return 0;
	}

	public short getStackNetUsage() {
		return 0;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteOutputStream) {
		byteOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		byteOutputStream.invoke(DynamicContext.CHECK_CANCELLED);

		/**
		 * dup the result before the ifeq
		 */
		byteOutputStream.dup();
		// IFEQ consumes only the duplicate, so the original check result stays on the stack
		// beneath whatever the target step emits.
		byteOutputStream.write(ByteCode.IFEQ);
		//send the control along
		m_target.takeControl(byteOutputStream);

		return byteOutputStream;
	}
}
