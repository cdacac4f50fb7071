/*
 * Substitutes a fixed, non-empty constant whenever a single-valued provider yields an empty value
 * at run time. The wrapped provider supplies the value, and a Constant handles the fallback's
 * setup, preamble code and loading; this decorator only adds the emptiness test around them. In
 * the physical plan it appears as a default element followed by the constant.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.helper.AbstractProviderDecorator;

public class Default extends AbstractProviderDecorator
{
	private Constant m_constant;

	public Default(XQueryExpression expression, Provider provider, TypedValue typedValue)
	{
		super(provider);
		// The emitted test checks a single value, so the provider must be singleton and the
		// fallback must not be empty.
		assert(!typedValue.isEmpty());
		assert(provider.isSingleton());
		m_constant = new Constant(expression, typedValue);
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException
	{
		outputSequence.storeElement(
			0,
			Physical.NAMESPACE_PREFIX,
			nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "default"),
			depth,
			null,
			false);

		m_constant.render(nameTable, outputSequence, depth);
	}

	public void setup(CompilerCache compilerCache)
	{
		super.setup(compilerCache);
		m_constant.setup(compilerCache);
	}

	public ByteCodeOutputStream preamble(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		m_constant.preamble(compilerCache, byteCodeOutputStream);
		return byteCodeOutputStream;
	}

	public short getStackUsage()
	{
		// Two slots hold the value and the duplicate handed to IS_EMPTY, unless loading the
		// constant needs more.
		return (short) Math.max(2, m_constant.getStackUsage());
	}

	public short getStackNetUsage()
	{
		return 0;
	}

	public ByteCodeOutputStream render(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// For a non-empty value IS_EMPTY yields 0, so the branch jumps to the landing and the
		// value stays; for an empty one the value is popped and the constant takes its place.
		byteCodeOutputStream.dup();
		byteCodeOutputStream.invoke(XMLTypes.IS_EMPTY);
		int isEmpty = byteCodeOutputStream.ifEqualToZero();
		byteCodeOutputStream.pop();
		m_constant.install(compilerCache, byteCodeOutputStream);
		byteCodeOutputStream.land(isEmpty);
		return byteCodeOutputStream;
	}

	public void push(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// Applies the same test as render after the wrapped provider has pushed its value, but
		// pushes the constant rather than installing it.
		super.push(compilerCache, byteCodeOutputStream);
		byteCodeOutputStream.dup();
		byteCodeOutputStream.invoke(XMLTypes.IS_EMPTY);
		int isEmpty = byteCodeOutputStream.ifEqualToZero();
		byteCodeOutputStream.pop();
		m_constant.push(compilerCache, byteCodeOutputStream);
		byteCodeOutputStream.land(isEmpty);
	}
}
