/*
 * Generates a call to a named implementation method that receives the current result and one
 * argument. The argument is passed either as an input sequence or, when a single data type is
 * expected, as a typed value that is cast or converted to that type. The method's return is bound
 * into a TypedValueSequence wrapper: setup allocates its variable, preamble creates and stores it,
 * and render binds each result into it. Resets and input control are handed to the argument
 * provider.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.TransientClassInfo;
import com.drabenix.xquery.codegen.TransientMethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class ImplicitCall extends AbstractCall
{
	/** The single argument provider passed as a TypedValueSequence instance. */
	protected final Provider m_argument;

	/**
	 * When 1, the argument is passed as an InputSequence; any other value is the data type whose
	 * class the argument is converted to before the call.
	 */
	private int m_expectedType;

	/** The reference to hold the input sequence wrapping of TypedValues. */
	private VarReference m_wrapperVar;

	/** The reference to hold conversion CastOperator instance. */
	private VarReference m_upCastVar;	

	public ImplicitCall(
		XQueryExpression expression,
		Class<?> implementor,
		String implementation,
		Provider argument,
		SequenceType returnType,
		int expectedType)
	{
		super(expression);
		m_implementor = implementor;
		m_implementation = implementation;
		// The single argument is held in m_argument, so the inherited argument array stays null.
		m_arguments = null;
		m_argument = argument;
		m_returnType = returnType;
		m_setsEntryPoint = true;
		m_expectedType = expectedType;
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
	{
		assert(nameTable != null);
		assert(outputSequence != null);

		outputSequence.storeElement(0, Physical.NAMESPACE_PREFIX, nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "implicit-call"), depth, null, true);
		outputSequence.storeAttribute(0, null, nameTable.get(null, "impl"), new CharString(m_implementation), depth + 1, null, null, true);
	}

	public void setup(CompilerCache compilerCache)
	{
		super.setup(compilerCache);
		m_wrapperVar = VarReference.create(TypedValueSequence.CLASS, compilerCache);
	}

	public ByteCodeOutputStream preamble(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		assert(m_wrapperVar != null);
		
		// The wrapper is built from this node's type and later receives each call result through
		// BIND.
		byteCodeOutputStream.push(getType());
		byteCodeOutputStream.invoke(TypedValueSequence.CREATE_BY_TYPE);
		byteCodeOutputStream.store(m_wrapperVar);
		
		return super.preamble(compilerCache, byteCodeOutputStream);
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert(!m_argument.isSingleton()) : "ImplicitCall::render(): m_argument is not a sequence.";

		compilerCache.addInitializer(this);

		boolean isSequence = (m_expectedType == 1);

		Class returnClass = XMLTypes.getClassInfo(m_returnType.getBasicType()).fetchClass();
		Class argumentClass = isSequence
			? InputSequence.class
			: XMLTypes.getClassInfo(m_expectedType).fetchClass();
		// The implementation takes the current result and the argument and returns the result
		// class, so the same class serves as both the first parameter and the return type.
		Class parameters[] = {returnClass, argumentClass};
		TransientClassInfo referrerClassInfo = new TransientClassInfo(m_implementor);
		TransientMethodInfo methodInfo =
			new TransientMethodInfo(referrerClassInfo, m_implementation, parameters, returnClass);

		// SWAP reorders the stack around the loaded result so that the arguments meet
		// the parameter order of methodInfo.
		byteCodeOutputStream.write(ByteCode.SWAP);
		// Traced from [a, b] with b on top, the first SWAP gives [b, a], loading the result gives
		// [b, a, r], and the next SWAP gives [b, r, a]. This makes r and a the two method
		// arguments, with b waiting beneath them.
		byteCodeOutputStream.load(m_resultVar);
		byteCodeOutputStream.write(ByteCode.SWAP);
		if (!isSequence)
		{
			// A single expected type needs a typed value, which typeCheck then casts or converts.
			byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
			typeCheck(compilerCache, byteCodeOutputStream);
		}

		byteCodeOutputStream.invoke(methodInfo);
		byteCodeOutputStream.load(m_wrapperVar);
		byteCodeOutputStream.write(ByteCode.SWAP);
		byteCodeOutputStream.invoke(TypedValueSequence.BIND);
		// Continuing the trace, the call leaves [b, ret], the wrapper load and SWAP give [b, w,
		// ret], and BIND leaves its returned value y as [b, y]. This SWAP restores b to the top as
		// [y, b], which is why the net stack usage is zero.
		byteCodeOutputStream.write(ByteCode.SWAP); 

		return byteCodeOutputStream;
	}
	
	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		m_argument.reset(compilerCache, byteCodeOutputStream);
	}	

	public short getStackUsage()
	{
		return 1;
	}
	
	public short getStackNetUsage()
	{
		return 0;
	}	

	public void takeControl(ByteCodeOutputStream byteCodeOutputStream)
	{
		assert(m_argument != null);
		m_argument.takeControl(byteCodeOutputStream);
	}

	protected boolean isSequenceReturn()
	{
		return true;
	}

	private void typeCheck(CompilerCache methodAnalizer, ByteCodeOutputStream byteCodeOutputStream)
	{
		// type check the argument value, casting it when it does not conform
		if (!AnalysisTools.isUntyped(m_argument.getType())
			&& AnalysisTools.conformDataType(
				m_argument.getType(),
				m_expectedType,
				StaticContext.getInstance()))
		{
			byteCodeOutputStream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(m_expectedType));
		}
		else
		{
			// The cast operator variable is created on first need, only when the argument does not
			// already conform.
			if (m_upCastVar == null)
			{
				m_upCastVar = VarReference.create(m_expectedType, methodAnalizer);
			}
			byteCodeOutputStream.load(m_upCastVar);
			// DUP_X1 and SWAP place the operator beneath the value, as
			// invokeXQueryCast requires.
			byteCodeOutputStream.write(ByteCode.DUP_X1);
			byteCodeOutputStream.write(ByteCode.SWAP);
			byteCodeOutputStream.invokeXQueryCast(m_argument.getLexicalForm());
		}
	}
}
