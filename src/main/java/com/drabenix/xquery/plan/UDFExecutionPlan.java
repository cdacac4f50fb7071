/*
 * Describes one compiled user-defined function: its name, the JVM method that implements it, its
 * argument and return types, and whether it is recursive. The argument count is fixed from the
 * argument-type array when the plan is built. getMethodDescriptor and returnsReference use the
 * same test on the return type, so a single non-node result is returned by the method, while node
 * or possibly-multiple results give a void method.
 */
package com.drabenix.xquery.plan;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.TraceOutputSequence;

/*
 * This class is used to contain an entire UDF plan.
 */
public class UDFExecutionPlan extends ExecutionPlan {

	private final CharArrayReference m_udfName;

	private final String m_methodName;

	private final SequenceType[] m_sequenceTypes;

	private final SequenceType m_returnType;

	private final boolean m_isRecursive;

	private final int m_argumentCount;

	public UDFExecutionPlan(CharArrayReference udfName, String methodName, SequenceType[] sequenceTypes, SequenceType returnType, boolean isRecursive) {

		m_udfName = udfName;

		m_methodName = methodName;

		m_sequenceTypes = sequenceTypes;

		m_returnType = returnType;

		m_isRecursive = isRecursive;

		// The argument-type array must be non-null here; its length becomes the fixed argument
		// count.
		m_argumentCount = m_sequenceTypes.length;
	}

	/**
	 * Every UDF plan reports itself as nested.
	 */
	public final boolean isNested() {

		return true;
	}

	public final boolean isRecursive() {

		return m_isRecursive;
	}

	public String getMethodName() {

		return m_methodName;
	}

	public SequenceType getReturnType() {

		return m_returnType;
	}

	/*
	 * Builds the JVM method descriptor: the dynamic context, output sequence and trace
	 * sequence, followed by one entry per argument type.
	 */
	public String getMethodDescriptor() {

		// Every descriptor starts with the same three object parameters, then one entry per
		// argument type; for example, two argument types give five parameters in all.
		final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		buffer.append('(');
		buffer.append('L');
		buffer.append(DynamicContext.CLASS.getInternalForm());
		buffer.append(';');
		buffer.append('L');
		buffer.append(XMLIO.OUTPUT_SEQUENCE.getInternalForm());
		buffer.append(';');
		buffer.append('L');
		buffer.append(TraceOutputSequence.CLASS.getInternalForm());
		buffer.append(';');
		for (int i = 0; i < m_sequenceTypes.length; i++)
			CodeGenerator.describe(buffer, m_sequenceTypes[i]);

		buffer.append(')');
		// This test is the negation of returnsReference, so a non-void return type here always
		// means returnsReference() is true; the two must be changed together.
		if (m_returnType.isNode() || m_returnType.mayBeMultiple())
			buffer.append('V');
		else
			CodeGenerator.describe(buffer, m_returnType);

		return buffer.toString();
	}

	public boolean returnsReference() {

		return !m_returnType.isNode() && !m_returnType.mayBeMultiple();
	}

	public final int getArgumentCount() {

		return m_argumentCount;
	}

	public CharArrayReference getNameOfPlan() {

		return m_udfName;
	}
}
