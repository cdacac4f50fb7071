package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

/**
 * An Or node takes in two Provider children and combines their boolean
 * results with a boolean OR.
 */
public class Or extends AbstractProvider implements Provider
{

	/* *** DATA MEMBERS *** */
	
	protected Provider m_left;
	/**
	 * Both operands are rendered before this step, so their booleans are already on the stack when
	 * render() runs.
	 */
	protected Provider m_right;
	/**
	 * Holds the OR result so that push() can reload it without evaluating the operands again. It
	 * is allocated in setup().
	 */
	private VarReference m_result;
	
	
	/* *** CONSTRUCTORS AND INITIALIZATION *** */
	
	public Or(XQueryExpression lexicalForm,
					Provider left,
					Provider right)
	{
		// The asserts only run when assertions are enabled. With them off, a null operand fails
		// later, in getOrigin() or addOrigins().
		super(lexicalForm);
		assert left != null: "Or(): left is null.";
		assert right != null: "Or(): right is null.";
		
		m_left = left;
		m_right = right;
	}
	
	
	/* *** PhysicalStep INTERFACE *** */
	
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
	{
		assert nameTable != null;
		assert outputSequence != null;
		
		final QName physicalOr =
			nameTable.get(Physical.URI_STRING, "or");
		outputSequence.storeElement(
			1,
			Physical.NAMESPACE_PREFIX,
			physicalOr,
			depth,
			null,
			true);
	}
	
	
	/**
	 * This must run before render() or push(), because both of them use m_result.
	 */
	public void setup(CompilerCache cache)
	{
		super.setup(cache);
		// Type 12 is the same boolean type that getType() reports.
		m_result = VarReference.create(XMLTypes.getClassInfo(12), cache);
	} 
	
	
	/**
	 * Because BOOLEAN_OR consumes its operands, this step reserves no stack space of its own.
	 */
	public short getStackUsage()
	{ return 0; }
	
	
	/**
	 * The net effect is -1: two booleans in, one boolean out. The duplicate is consumed by the
	 * store.
	 */
	public short getStackNetUsage()
	{ return -1; }
	
	
	/* *** AbstractProvider INTERFACE *** */
	
	protected ByteCodeOutputStream render(
		CompilerCache cache, ByteCodeOutputStream instructions)
	{
		// The initializer is registered here, so setup state is only emitted for steps that are
		// actually rendered.
		cache.addInitializer(this);
		
		// OR the two booleans on the stack together.
		instructions.invoke(XMLTypes.BOOLEAN_OR);		// consumes 2 booleans, produces 1
		
		// Store a copy of the result in m_result, which push() re-uses.
		instructions.write(ByteCode.DUP); 				// duplicate result before storing
		// This store consumes the duplicate, so one boolean stays on the stack for the consumer.
		instructions.store(m_result);
		return instructions;
	}
	
	
	/* *** Provider INTERFACE *** */
	
	/**
	 * At most one value can be returned by this operation, the
	 * resulting boolean.
	 */
	public final boolean isSingleton()
	{ return true; }
	
	
	/**
	 * Return the result stored by render().
	 */
	public final void push(CompilerCache cache, ByteCodeOutputStream instructions)
	{
		// This is only valid after render() has run on the current path. Before that, m_result
		// holds whatever the initializer left in it.
		instructions.load(m_result);
	}
	
	
	/**
	 * Boolean, since the operation returns a boolean.
	 */
	public final int getType()
	{
		return 12;
	}
	
	
	public Source getOrigin()
	{ return mergeSources(m_left, m_right); }
	
	
	public void addOrigins(List<Source> consumers)
	{
		// Both operands contribute document-order sources, and the left one is added first.
		m_left.addOrigins(consumers);
		m_right.addOrigins(consumers);
	}
	
	
}
