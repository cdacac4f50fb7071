/*
 * Generates bytecode that compares the items coming from a provider with one saved atomic value
 * using equality, and records each matching 1-based position as an integer in the result held in
 * m_indexVar. setup allocates the variables, preamble zeroes the counter and the result and wraps
 * the result in a TypedValueSequence, and render emits the comparison, so setup must run before
 * the other two. A singleton provider is compared once and yields position 1 or an empty result.
 * For other providers the counter advances with each item and the wrapper is rewound after each
 * step.
 */
package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Source;

public class IndexOf extends Compare
{
	private final Provider m_provider;
	private final SaveAtomic m_value;
	
	/**
	 * Result variable of type 33 that receives the matched position or is emptied. Singleton
	 * providers expose it directly, and others expose it through m_sequenceVar.
	 */
	private VarReference m_indexVar;
	/**
	 * 1-based position of the current provider item. It is zeroed in preamble and resetProvider
	 * and bumped before each comparison.
	 */
	private VarReference m_currentIndexVar;
	private VarReference m_upCastVar;
	private VarReference m_sequenceVar;

	public IndexOf(XQueryExpression expression, Provider provider, SaveAtomic value)
	{
		// No operand steps go to the superclass, because the provider and the value are kept here.
		// The comparison always uses equality on the value's type.
		super(expression, null, null, Equals.getInstance(), value.getType());
		assert provider != null : "IndexOf(): provider is null.";
		m_provider = provider;
		m_value = value;
		m_upCastVar = new VarReference(XMLTypes.getClassInfo(value.getType()));
	}
	
	public final void render(QNameTable table, OutputSequence output, int depth)
		throws TLException
	{
		output.storeElement(1, Physical.NAMESPACE_PREFIX,
			table.get("http://www.rainingdata.com/xquery/physical-plan", 
				"index-of"), depth, null, true);
	}
			
	public final short getStackUsage()
	{
		return 5;
	}

	public final short getStackNetUsage()
	{
		return 0;
	}

	public void setup(CompilerCache compilerCache)
	{
		super.setup(compilerCache);
		m_indexVar = VarReference.create(33,
			compilerCache);
		m_currentIndexVar = VarReference.create(
			ClassInfo.PRIMITIVE_INT, compilerCache);
		m_sequenceVar = VarReference.create(TypedValueSequence.CLASS, compilerCache);
	}
		
	public final ByteCodeOutputStream preamble(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// Starting the counter at 0 gives the first item position 1 after the increment in render.
		byteCodeOutputStream.push(0);
		byteCodeOutputStream.store(m_currentIndexVar);
		byteCodeOutputStream.load(m_indexVar);
		byteCodeOutputStream.invoke(XMLTypes.ASSUME_ZERO);

		byteCodeOutputStream.load(m_indexVar);
		// The wrapper is built once over the result variable. resetProvider only clears the
		// counter and the result, so later passes reuse this wrapper.
		byteCodeOutputStream.invoke(TypedValueSequence.CREATE);
		byteCodeOutputStream.store(m_sequenceVar);

		return byteCodeOutputStream;
	}

	public final ByteCodeOutputStream render(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		compilerCache.addInitializer(this);

		int check;
		int exit;

		if(m_provider.isSingleton() == true)
		{
			int singleton = -1;
			
			// When the provider may be empty, a duplicate of the input is tested first. An empty
			// input skips the comparison, is popped, and falls into the empty-result code.
			if(m_provider.isNonEmpty() == false)
			{
				byteCodeOutputStream.dup();
				byteCodeOutputStream.invoke(XMLTypes.IS_EMPTY);
				singleton = byteCodeOutputStream.ifNotEqualToZero();
			}

			typeCheck(compilerCache, byteCodeOutputStream, m_provider, m_upCastVar);

			m_value.push(byteCodeOutputStream);

			byteCodeOutputStream.invoke(m_operator.dispatch(
					m_dataType, true));

			// The operator's branch opcode is written raw and leap reserves its offset. A
			// non-equal comparison therefore jumps to check, and only equal items fall through to
			// the attach below.
			Byte p = (Byte)m_operator.get(Compare.OPERATOR_PROPERTY_NOT_CONVERSION);
			byteCodeOutputStream.write(p.byteValue());

			check = byteCodeOutputStream.leap();
			
			byteCodeOutputStream.load(m_indexVar); // result
			byteCodeOutputStream.dup(); // a duplicate result
			byteCodeOutputStream.push(1);
			byteCodeOutputStream.invoke(XMLTypes.ATTACH_INTEGER); // attach integer value to the sequence
			
			exit = byteCodeOutputStream.jumpTo();

			byteCodeOutputStream.land(singleton);
			byteCodeOutputStream.pop();

			// The empty-input path and the non-equal path both end here, so the emptied result is
			// left on the stack, as on the match path.
			byteCodeOutputStream.land(check);
			byteCodeOutputStream.load(m_indexVar);
			byteCodeOutputStream.dup();
			byteCodeOutputStream.invoke(XMLTypes.MAKE_EMPTY);

			byteCodeOutputStream.land(exit);

        }
	else
	{
			// stack: input
			check = byteCodeOutputStream.ifEqualToZero();

			// now, the next value is taken
			byteCodeOutputStream.increment(m_currentIndexVar, 1);

			// The input is non-zero here, so its typed value is read. The counter was bumped
			// first, so it already holds this item's position.
			byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);

			typeCheck(compilerCache, byteCodeOutputStream, m_provider, m_upCastVar);

			m_value.push(byteCodeOutputStream);

			byteCodeOutputStream.invoke(m_operator.dispatch(
					m_dataType, true));

			Byte p = (Byte)m_operator.get(Compare.OPERATOR_PROPERTY_NOT_CONVERSION);
			byteCodeOutputStream.write(p.byteValue());

			// On a non-equal comparison the branch returns control to the provider for its next
			// item. Example: comparing 5 with (5, 7, 5) reaches the attach below with positions 1
			// and 3.
			m_provider.takeControl(byteCodeOutputStream);
			
			// result
			byteCodeOutputStream.load(m_indexVar);
			byteCodeOutputStream.load(m_currentIndexVar);
			byteCodeOutputStream.invoke(XMLTypes.ATTACH_INTEGER);
			
			exit = byteCodeOutputStream.jumpTo();

			// End of input: the zero marker is popped and the result is emptied.
			byteCodeOutputStream.land(check);
			byteCodeOutputStream.pop();

			byteCodeOutputStream.load(m_indexVar);
			byteCodeOutputStream.invoke(XMLTypes.MAKE_EMPTY);

			byteCodeOutputStream.land(exit);
			
			// Every path joins here, so the wrapper is rewound and advanced over the current
			// result before the step hands it on.
			byteCodeOutputStream.load(m_sequenceVar);
			byteCodeOutputStream.dup();

			byteCodeOutputStream.invoke(InputSequence.RESET);
			byteCodeOutputStream.dup();
			byteCodeOutputStream.invoke(InputSequence.NEXT);
        }   // if not single value

        return byteCodeOutputStream;
    }
    
	/**
	 * Takes control of processing.
	 */
	public void takeControl(ByteCodeOutputStream byteCodeOutputStream)
	{
		m_provider.takeControl(byteCodeOutputStream);
	}

	/** 
	 * Returns the origin.
	 * 
	 * @return Returns the origin.
	 */
	public Source getOrigin()
	{
		return mergeSources(m_value.getOrigin(), m_provider);
	}

	/** 
	 * Returns "true" if this source is singleton.
	 * 
	 * @return Returns "true" if this source is singleton.
	 */
	public final boolean isSingleton()
	{
		return m_provider.isSingleton();
	}

	/**
	 * Returns "true" if this source is dependent.
	 * 
	 * @return Returns "true" if this source is dependent.
	 */
	 public boolean isDependent()
	 {
	 	return true;
	 }
	
	public final void push(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// Non-singleton providers push the wrapper plus a flag computed as IS_EMPTY xor 1. An
		// empty wrapper gives 0 and a non-empty one gives 1.
		if(isSingleton())
		{
			byteCodeOutputStream.load(m_indexVar); // result
		}
		else
		{
			byteCodeOutputStream.load(m_sequenceVar); // result
			byteCodeOutputStream.dup();
			byteCodeOutputStream.invoke(InputSequence.IS_EMPTY);
			byteCodeOutputStream.push(1);
			byteCodeOutputStream.write(ByteCode.IXOR);
		}
	}
	
	public final int getType() 
	{ 
		return 33; 
	}
	
	public final boolean isGeneral()
	{
		return true;
	}
  
	public final Provider getActual()
	{
		return m_provider.getActual();
	}
	
	public final void require(int requirement)
	{
		m_provider.require(requirement);
	}
	
	public void resetProvider(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// This repeats the zeroing in preamble but does not rebuild the wrapper. The provider is
		// then reset so the next pass starts again at position 1.
		byteCodeOutputStream.push(0);
		byteCodeOutputStream.store(m_currentIndexVar);
		byteCodeOutputStream.load(m_indexVar);
		byteCodeOutputStream.invoke(XMLTypes.ASSUME_ZERO);
		m_provider.reset(compilerCache, byteCodeOutputStream);
	}
}
