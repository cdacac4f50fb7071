/*
 * Converts arguments into and out of the engine's own item types, with no DOM step.
 * getConversionClass chooses an Item array for var-arg input, the atomic class for a single
 * non-node value, or an InputSequence otherwise. Var-arg input allocates the array in the preamble
 * and at render moves argumentCount stack values into it. Output keeps the value on the stack and
 * stores a copy in a local, which cleanup ends when it is a non-null InputSequence from a
 * non-singleton argument.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.Provider;

/**
	DefaultArgument Conversion
	
	This class provides a default argument conversion to a sequence of xdt:anyType.
	This corresponds to an XML InputSequence.
*/
public final class DefaultArgumentConverter
	extends AbstractArgumentConverter
{
	///////////////
	// Constructor
	///////////////

	public DefaultArgumentConverter(SequenceType argType,
									Provider argument,
									boolean isInputConversion)
	{
		// One argument without var-arg packing; only the four-argument constructor turns var-arg
		// conversion on.
		this(argType, argument, isInputConversion, 1, false);
	}

	public DefaultArgumentConverter(SequenceType argType,
									Provider argument,
									boolean isInputConversion,
									int argumentCount)
	{
		this(argType, argument, isInputConversion, argumentCount, true);
	}

	private DefaultArgumentConverter(SequenceType argType,
									 Provider argument,
									 boolean isInputConversion,
									 int argumentCount,
									 boolean isVarArgConversion)
	{
		super(argType, argument, isInputConversion);

		m_argumentCount = argumentCount;
		m_isVarArgConversion = isVarArgConversion;

		if (isInputConversion)
		{

			// An input converted to an InputSequence places a requirement on the argument
			if (getConversionClass() == InputSequence.CLASS)
			{
				// Passing the argument as an InputSequence asks the provider for iteration
				// support; a var-arg or single atomic input adds no requirement.
				argument.require(Provider.ITERATION);
			}
		}
	}

	public final short getStackUsage()
	{
		return 0;
	}


	/////////////////////////////////
	// AbstractArgumentConverter Methods
	/////////////////////////////////

	@Override
	public final void setup(CompilerCache cache)
	{
		if (isInputConversion())
		{
			if (m_isVarArgConversion)
			{
				m_arrayVar = VarReference.create(XMLTypes.ITEM_ARRAY, cache);
			}
		}
		else
		{
			if (isPassedByReference())
			{
				// A by-reference result is held as the atomic basic type; all other output results
				// are held as a plain Item.
				m_resultVar = VarReference.create(m_sequenceType.getBasicType(), cache);
			}
			else
			{
				m_resultVar = VarReference.create(XMLTypes.ITEM, cache);
			}
		}
	}
	///////////////////////////////////////
	// ArgumentConverter interface Members
	///////////////////////////////////////

	public final ClassInfo getConversionClass()
	{
		if (m_isVarArgConversion)
		{
			return XMLTypes.ITEM_ARRAY;
		}
		else if (!(m_sequenceType.isNode()) &&
				 !(m_sequenceType.mayBeMultiple()))
		{
			return XMLTypes.getClassInfo(m_sequenceType.getBasicType());
		}
		
		return InputSequence.CLASS;
	}

	/**
		DefaultArgumentConverters do not return arrays of values, so always return zero
	*/
	public final int getReturnDimension()
	{
		return 0;
	}

	public final void reference(CompilerCache context, ByteCodeOutputStream os)
	{
		os.load(m_resultVar);
	}				
	///////////////////////////////
	// DefaultArgumentConverter Members
	///////////////////////////////

	@Override
	public final boolean isPassedByReference()
	{
		// Pass single non-node output values by reference, except xs:boolean.
		return !isInputConversion() && 
			!m_sequenceType.mayBeMultiple() && 
			!m_sequenceType.isNode() &&
			!m_sequenceType.matchesItemType(BaseAtomicType.XS_BOOLEAN, true);
	}

	@Override
	protected void inputPreamble(CompilerCache context, ByteCodeOutputStream os)
	{
		if (m_isVarArgConversion)
		{
			os.newArray(XMLTypes.ITEM, m_argumentCount);
			os.store(m_arrayVar);
		}
	}
	
	@Override
	protected void inputRender(CompilerCache context, ByteCodeOutputStream os)
	{
		if (m_isVarArgConversion)
		{
			context.addInitializer(this);

			// The last argument is on top of the stack, so the first pass stores into index
			// argumentCount - 1; for argumentCount 3 the stores go to 2, 1, then 0. Each pass
			// turns [v, arr] into [arr, index, v] for AASTORE.
			for (int index=0; index < m_argumentCount; index++)
			{
				os.load(m_arrayVar);
				os.write(ByteCode.SWAP);
				os.push(m_argumentCount - index - 1);
				os.write(ByteCode.SWAP);
				os.write(ByteCode.AASTORE);
			}

			os.load(m_arrayVar);
		}
	}

	@Override
	protected void outputPreamble(CompilerCache context, ByteCodeOutputStream os)
	{
		// Only the Item-typed result is nulled, which lets cleanup tell "never stored" apart from
		// a stored sequence.
		if (!isPassedByReference())
		{
			os.push(null);
			os.store(m_resultVar);
		}
	}

	@Override
	protected void outputRender(CompilerCache context, ByteCodeOutputStream os)
	{
		// Keep the value on the stack and store a copy in the result variable
		os.write(ByteCode.DUP);
		os.store(m_resultVar);
	}
	
	@Override
	public void cleanUp(CompilerCache context, ByteCodeOutputStream os)
	{
		super.cleanUp(context, os);
		// A by-reference atomic result or a singleton argument has no sequence to end; the null
		// test below skips END when render never stored a value.
		if (!isInputConversion() && !isPassedByReference() && !m_argument.isSingleton())
		{
			os.load(m_resultVar);
			os.write(ByteCode.IFNULL);
			int leap = os.leap();
			os.load(m_resultVar);
			os.invoke(InputSequence.END); 
			os.land(leap); 
		}
	}
	
	private final int m_argumentCount;
	private final boolean m_isVarArgConversion;
	private VarReference m_resultVar;
	private VarReference m_arrayVar;
}
