/*
 * Emits the run-time cardinality check for a function argument that may hold at most one item,
 * raising the too-many error code with the function's lexical form when a further item is found.
 * After the check, the argument's sequence type is verified. Unless a sequence is expected, the
 * value is then turned into a typed value and type-checked against the provider. Its preamble
 * emits the sequence-type initialization, and render registers the node with the compiler cache as
 * an initializer.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.Physical;

public class EmptyOrSingleArgument extends OptimizedArgument
{
	private static final CharArrayReference LOCAL_NAME = new CharString("empty-or-single-argument");

	protected EmptyOrSingleArgument(Argument argument)
	{
		super(argument);
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
	{
		assert(nameTable != null) : "Branch::render(): nameTable is null.";
		assert(outputSequence != null) : "Branch::render(): outputSequence is null.";

		QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		// Only the element is written; nothing of the wrapped argument is rendered beneath it.
		outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, qName, depth, null, true);
	}

	public final short getStackUsage()
	{
		// The peak is two slots: the sequence and its duplicate passed to HAS_NEXT.
		return 2;
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		initSequenceType(byteCodeOutputStream, compilerCache);
		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert(compilerCache != null) : "EmptyOrSingleCheck::render(): compilerCache is null.";
		assert(byteCodeOutputStream != null) : "EmptyOrSingleCheck::render(): byteCodeOutputStream is null.";

		compilerCache.addInitializer(this);
		// IFEQ branches away when the earlier test left zero. The second one
		// branches when HAS_NEXT reports no further item.
		byteCodeOutputStream.write(ByteCode.IFEQ);
		byteCodeOutputStream.leap();
		// DUP keeps the sequence on the stack, because HAS_NEXT consumes its receiver.
		byteCodeOutputStream.write(ByteCode.DUP);
		byteCodeOutputStream.invoke(InputSequence.HAS_NEXT);
		byteCodeOutputStream.write(ByteCode.IFEQ);
		byteCodeOutputStream.leap();
		// POP drops the sequence before the error is raised.
		byteCodeOutputStream.write(ByteCode.POP);
		exception(m_tooManyErrorCode, compilerCache, byteCodeOutputStream, getLexicalForm(), m_functionLexical);
		// Both branches land here, so when no further item exists the sequence is still on the
		// stack for the type verification that follows.
		byteCodeOutputStream.land();
		byteCodeOutputStream.land();
		if (!isSequenceExpected())
		{
			verifySequenceType(byteCodeOutputStream, compilerCache);
			byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
			typeCheck(compilerCache, byteCodeOutputStream, m_provider);
			// Records that this argument now yields a single typed value rather than a sequence.
			m_isSingleton = true;
		}
		else
			verifySequenceType(byteCodeOutputStream, compilerCache);

		return byteCodeOutputStream;
	}

	protected boolean isProxied()
	{
		return false;
	}
}
