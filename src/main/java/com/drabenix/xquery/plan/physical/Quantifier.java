package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * This implements both the <code>some</code> and the <code>every</code>
 * quantified expression.
 */

public class Quantifier extends AbstractProvider
{
	/**
	 * If true this is a some expression; if false it is an every expression. The opposite branch
	 * codes and constants below all depend on this flag.
	 */
	private final boolean m_isSome;
	private final Provider m_bound;
	/**
	 * Must produce type 12, which is boolean; render() asserts this.
	 */
	private final Provider m_satisfies;
	
	/**
	 * The actual return result.
	 */
	private VarReference m_resultVar;
	
	/**
	 * The last result of the satisfies clause (a <code>boolean
	 * primitive</code>), only used if m_isSome is false.
	 */
	private VarReference m_flagVar;
	
	/**
	 * Entry points are set because render() emits a loop that re-enters after m_bound advances.
	 */
	public Quantifier(XQueryExpression expression,
					  boolean isSome,
					  Provider provider,
					  Provider satisfies)
	{
		super(expression);
		assert provider != null;
		assert satisfies != null;
		
		m_isSome = isSome;
		m_bound = provider;
		m_satisfies = satisfies;
		m_setsEntryPoint = true;
	} // Quantifier()
	
	
	/* *** PhysicalStep INTERFACE *** */
	
	public final void render(
		QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
	{
		assert nameTable != null : "Quantifier::render(): nameTable is null.";
		assert outputSequence != null : "Quantifier::render(): outputSequence is null.";
		
		final QName quantifier = nameTable.get(
			Physical.URI_STRING, (m_isSome)? "some": "every");
		outputSequence.storeElement(1,
			Physical.NAMESPACE_PREFIX, quantifier, depth, null, true);
	} // render()
	
	
	public void setup(CompilerCache cache)
	{
		super.setup(cache);
		m_resultVar = VarReference.create(XMLTypes.XS_BOOLEAN, cache);
		// The flag is only needed for every, which must remember the last satisfies result. For
		// some, it stays null.
		if (!m_isSome) m_flagVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
	}
	
	
	public final short getStackUsage()
	{ return 1; }
	
	
	public final short getStackNetUsage()
	{ return 0; }
	
	
	public ByteCodeOutputStream preamble(CompilerCache cache,
						  ByteCodeOutputStream instructions)
	{
		assert m_resultVar != null : "Quantifier::preamble(): m_resultVar is not initialized.";
		
		// result = null
		instructions.push(null);
		// The result starts as null until render() stores TRUE or FALSE. Reading it through push()
		// before then yields null.
		instructions.store(m_resultVar);
		
		// flag = true
		if (!m_isSome)
		{
			assert m_flagVar != null : "m_flagVar is not initialized.";
			// Every starts out true, so an empty binding sequence leaves the result true. For
			// some, an empty sequence gives FALSE at the entry code.
			instructions.push(true);
			instructions.store(m_flagVar);
		}
		return instructions;
	} // preamble()
	
	
	public ByteCodeOutputStream render(CompilerCache cache,
						  ByteCodeOutputStream instructions)
	{
		assert m_satisfies.getType() == 12
			: "Quantifier::preamble(): m_satisfies does not return a boolean.";
		
		cache.addInitializer(this);
		
		// If satisfies is not a singleton, take its typed value and cast it
		// to a boolean.
		if (m_satisfies.isSingleton() == false)
		{
			// For a non-singleton satisfies, the item left on the stack is dropped, and the typed
			// value is taken instead and cast to boolean.
			instructions.pop();
			instructions.invoke(XMLTypes.GET_TYPED_VALUE);
			instructions.checkCast(XMLTypes.getClassInfo(12));
		}
		
		instructions.invoke(XMLTypes.GET_BOOLEAN_VALUE); // scalar bool
		// flag = result;
		if (!m_isSome)
		{
			// The flag is saved before the branch consumes the scalar. The entry code reads it
			// again at loop exit.
			instructions.dup();
			instructions.store(m_flagVar);
		}
		// The branch direction depends on the quantifier, so that a deciding value for some or
		// every jumps to the fixed result below.
		instructions.write(m_isSome? ByteCode.IFEQ: ByteCode.IFNE);
		
		// The bound provider gets control here to fetch its next item. The constant below is the
		// result used when the branch is taken.
		m_bound.takeControl(instructions);
		instructions.getStatic(m_isSome? XMLTypes.TRUE: XMLTypes.FALSE);
		instructions.write(ByteCode.GOTO);
		// This is a forward jump. Its target is fixed up by land(loopbackTo) once the entry code
		// has been emitted.
		final int loopbackTo = instructions.leap();
		
		// entry code //
		setEntryPoint(instructions, cache);
		// At exhaustion, every's result is the last flag value and some's result is FALSE.
		if (!m_isSome)
		{
			instructions.load(m_flagVar);
			instructions.invoke(XMLTypes.GET_BOOLEAN);
		}
		else
		{
			instructions.getStatic(XMLTypes.FALSE);
		}
		instructions.land(loopbackTo);
		
		// m_resultVar = TRUE/FALSE
		instructions.write(ByteCode.DUP); // exists after store
		// The duplicate keeps the result on the stack after it is stored. This is why
		// getStackUsage() is 1 and the net usage is 0.
		instructions.store(m_resultVar);
		
		// Reset m_bound and m_satisfies.
		m_bound.reset(cache, instructions);
		m_satisfies.reset(cache, instructions);
		// every's flag starts true again for the next evaluation, also after a false result.
		resetProvider(cache, instructions);
		return instructions;
	} // render()
	
	
	/**
	 * The result is always a boolean.
	 */
	public final int getType()
	{ return 12; }
	
	/**
	 * Our result is always a singleton.
	 */
	public final boolean isSingleton()
	{ return true; }
	
	/**
	 * push in the code for the last result.
	 */
	public final void push(CompilerCache cache,
				  ByteCodeOutputStream instructions)
	{
		instructions.load(m_resultVar);
	} // push()
	

	
	/**
	 * For <code>every</code>, reset the flag to true.
	 */
	public final void resetProvider(CompilerCache cache,
					 ByteCodeOutputStream instructions)
	{
		// Only every keeps state to reset. For some, m_flagVar is null and nothing is emitted.
		if (!m_isSome)
		{
			assert cache != null;
			assert instructions != null;
			assert m_flagVar != null : "m_flagVar is not initialized.";
			instructions.push(true);
			instructions.store(m_flagVar);
		}
	}
	
}
