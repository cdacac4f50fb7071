/*
 * Generates bytecode that passes a provider's items through, except the item whose position equals
 * a saved atomic index converted to an int. For a multi-item provider, m_passVar records whether
 * the index has been read in this pass, m_removeVar holds it, and m_currentVar counts items from
 * 1; preamble and resetProvider clear these. A singleton provider is compared with position 1
 * directly instead. Type, singleton and Refinable queries are forwarded to the wrapped provider,
 * so only the skipped item differs.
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
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SaveAtomic;

public class Remove extends AbstractProvider
	implements Refinable
{
	private final Provider m_provider;
	private final SaveAtomic m_index;
	
	private VarReference m_removeVar;
	private VarReference m_currentVar;
	/**
	 * In the singleton branch this variable has the provider's type, and render pushes it in place
	 * of a removed item.
	 */
	private VarReference m_passVar;

	/**
	 * The constructor.
	 * @param expression
	 * @param provider
	 * @param index
	 */
	public Remove(XQueryExpression expression,
		Provider provider, SaveAtomic index)
	{
		super(expression);
		assert provider != null;
		assert index != null;
		m_provider = provider;
		m_index = index;
		m_setsEntryPoint = true; 
	}
			
	public final void render(QNameTable table, OutputSequence output, int depth)
		throws TLException
	{
		output.storeElement(1, Physical.NAMESPACE_PREFIX,
			table.get("http://www.rainingdata.com/xquery/physical-plan", 
				"remove"), depth, null, true);
	}
	
	/**
	 * Sets up the provider.
	 * @param compilerCache
	 */
	public void setup(CompilerCache compilerCache)
	{
		super.setup(compilerCache);
		// A singleton needs only a slot of the provider's type. A sequence needs the boolean flag
		// and two int counters.
		if(m_provider.isSingleton() == true)
		{
			m_passVar = VarReference.create(
				m_provider.getType(),
				compilerCache);
		}
		else
		{
			m_passVar = VarReference.create(
				ClassInfo.PRIMITIVE_BOOLEAN, 
				compilerCache);
			m_currentVar = VarReference.create(
				ClassInfo.PRIMITIVE_INT,
				compilerCache);
			m_removeVar = VarReference.create(
				ClassInfo.PRIMITIVE_INT,
				compilerCache);
		}
	}
		
	public final short getStackUsage()
	{
		return 5;
	}
	
	public final short getStackNetUsage()
	{
		return -2;
	}
	
	public final ByteCodeOutputStream preamble(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// set up the variables
		if(m_provider.isSingleton() == false)
		{
			// Only the sequence branch uses these variables. The start value of m_removeVar is
			// overwritten on the first item, because m_passVar starts false.
			byteCodeOutputStream.push(false);
			byteCodeOutputStream.store(m_passVar);
			byteCodeOutputStream.push(0);
			byteCodeOutputStream.store(m_currentVar);
			byteCodeOutputStream.push(0);
			byteCodeOutputStream.store(m_removeVar);
		}
		return super.preamble(compilerCache, byteCodeOutputStream);
	}

	public final ByteCodeOutputStream render(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		if(m_provider.isSingleton() == true)
		{
			int check;
			int exit;
			// The single item is on the stack while the index is converted and compared with 1.
			// Example: index 1 jumps to check, pops the item and loads m_passVar; index 2 or 0
			// goes straight to exit and keeps the item.
			m_index.push(byteCodeOutputStream);

			extractIntValue(byteCodeOutputStream, m_index.getType());

			byteCodeOutputStream.push(1);
			byteCodeOutputStream.write(ByteCode.IF_ICMPEQ);
			
			check = byteCodeOutputStream.leap();
			exit = byteCodeOutputStream.jumpTo();
			
			byteCodeOutputStream.land(check);
			byteCodeOutputStream.pop();
			
			byteCodeOutputStream.load(m_passVar);
			
			byteCodeOutputStream.land(exit);
			setEntryPoint(byteCodeOutputStream, compilerCache);
		}
		else
		{
			compilerCache.addInitializer(this);
			int exit;
			// make a reference of the input
			
			byteCodeOutputStream.dup();
			// The duplicate is tested so the input itself stays on the stack. A zero input means
			// the provider is exhausted and goes straight to exit.
			exit = byteCodeOutputStream.ifEqualToZero();
			
			byteCodeOutputStream.pop();

			// have we got the index?
			byteCodeOutputStream.load(m_passVar);
			
			// false -> 0
			int gotIndex = byteCodeOutputStream.ifNotEqualToZero();

			// no, then get it
			byteCodeOutputStream.push(true);
			// The flag is set before the index is evaluated, so the index is read only on the
			// first item of a pass.
			byteCodeOutputStream.store(m_passVar);
			m_index.push(byteCodeOutputStream);
			extractIntValue(byteCodeOutputStream, m_index.getType());
			byteCodeOutputStream.store(m_removeVar);
						
			byteCodeOutputStream.land(gotIndex);
			
			// now, the next value is taken
			byteCodeOutputStream.increment(m_currentVar, 1);
			// Example: index 2 over (a, b, c) gives counts 1, 2, 3, and only count 2 takes the
			// path that drops the item.
			byteCodeOutputStream.load(m_currentVar);
			byteCodeOutputStream.load(m_removeVar);
			byteCodeOutputStream.write(ByteCode.IF_ICMPNE);
			int mismatch = byteCodeOutputStream.leap();
			
			// On a match the item is dropped and control returns to the provider for its next
			// item, so b in the example never reaches the parent.
			byteCodeOutputStream.pop();
			
			byteCodeOutputStream.takeControl(m_provider);
		
			// bypassed - the integer value does not match
			byteCodeOutputStream.land(mismatch);

			// switch the status to let the control go back to the parent subsequently
			byteCodeOutputStream.push(true);
			
			// the input is false -> (empty sequence)
			byteCodeOutputStream.land(exit);
			
			// Both kept items and the end-of-input case pass through exit, so the tracked position
			// advances on both.
			if(isPositionTracked() == true)
			{
				byteCodeOutputStream.increment(m_positionIndex, 1);
			}
		}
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
	 * Returns "true" if this source is singleton.
	 * 
	 * @return Returns "true" if this source is singleton.
	 */
	public final boolean isSingleton()
	{
		return m_provider.isSingleton();
	}

	public final boolean isRefinable()
	{
		return m_provider.isRefinable();
	}
	
	public final void push(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		m_provider.push(compilerCache, byteCodeOutputStream);
	}
	
	public final int getType() 
	{ 
		return m_provider.getType(); 
	}
	
	public final Provider indirect(XQueryExpression expression,
		int suffix, int magnitude, boolean clone)
	{
		return m_provider.indirect(expression, suffix, magnitude, clone);
	}

	public final void require(int requirement)
	{
		m_provider.require(requirement);
	}
	
	public void resetProvider(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// set up the variables
		if(m_provider.isSingleton() == false)
		{
			// Clearing m_passVar makes the next pass re-read the index into m_removeVar, so
			// m_removeVar needs no reset here.
			byteCodeOutputStream.push(false);
			byteCodeOutputStream.store(m_passVar);
			byteCodeOutputStream.push(0);
			byteCodeOutputStream.store(m_currentVar);
		}
		
		// reset the child
		m_provider.reset(compilerCache, byteCodeOutputStream);
		// The index step is reset along with the provider so that the next pass evaluates it
		// again.
		m_index.reset(compilerCache, byteCodeOutputStream);
	}

	public final ChildReference direct(XQueryExpression expression,
		int direct, int indirect, MetaReferenceSet metaReferenceSet,
		int options)
	{
		// The provider must implement Refinable, or this cast throws ClassCastException. The
		// returned reference is re-parented to this step rather than left on the provider.
		ChildReference newReference = ((Refinable)m_provider).direct(
			expression, direct, indirect, metaReferenceSet, options);

		newReference.setParent(this);
		
		return newReference;
	}
	
	public final void reference(ByteCodeOutputStream code,
		CompilerCache compilerCache)
	{
		((Refinable)m_provider).reference(code, compilerCache);
	}
	
	public final boolean isSingleBinding()
	{
		return ((Refinable)m_provider).isSingleBinding();
	}

	public final MetaReferenceSet getIncluded()
	{
		return((Refinable)m_provider).getIncluded();
	}

	public boolean isChildReference()
	{
		return false;
	}
	
	// converts the atomic index on the stack to an int (integer, float or double input)
	private void extractIntValue(ByteCodeOutputStream o, int type)
	{
		// The tests run in order, and the first type the index conforms to picks the conversion.
		// If it conforms to none of 17, 22 or 18, nothing is emitted and the value stays on the
		// stack unconverted.
		if(AnalysisTools.conformDataType(type, 17,
			StaticContext.getInstance()) == true)
		{
			o.checkCast(getLexicalForm(), XMLTypes.getClassInfo(17));
			o.invoke(XMLTypes.GET_INTEGER_VALUE);
		}
		else if(AnalysisTools.conformDataType(type, 22,
			StaticContext.getInstance()) == true)
		{
			o.checkCast(getLexicalForm(), XMLTypes.getClassInfo(22));
			o.invoke(XMLTypes.GET_ROUNDED_VALUE_F);
		}
		else if(AnalysisTools.conformDataType(type, 18,
			StaticContext.getInstance()) == true)
		{
			o.checkCast(getLexicalForm(), XMLTypes.getClassInfo(18));
			o.invoke(XMLTypes.GET_ROUNDED_VALUE_D);
		}
	}
}
