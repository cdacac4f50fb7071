/*
 * Emits byte code that copies the value on top of the operand stack through COPY_VALUE, with a
 * true flag pushed as its extra argument, then casts the copy to the class registered for the data
 * type given at construction; its plan-rendering method writes nothing.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

public class DeepCopy extends AbstractPhysicalStep
{
	/** The type of value produced. */
	private int m_dataType;

	public DeepCopy(
		int dataType)
	{
		m_dataType = dataType;
	}

	protected ByteCodeOutputStream render(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		byteCodeOutputStream.push(true);
		byteCodeOutputStream.invoke(XMLTypes.COPY_VALUE);
		byteCodeOutputStream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(m_dataType));
		return byteCodeOutputStream;
	}

	public void render(
		QNameTable nameTable,
		OutputSequence outputSequence,
		int depth)
		throws TLException
	{
	}

	public short getStackUsage()
	{
		// The flag is the only slot pushed above the value.
		return 1;
	}

	public short getStackNetUsage()
	{
		// The value is consumed and its cast copy takes its place.
		return 0;
	}	
}
