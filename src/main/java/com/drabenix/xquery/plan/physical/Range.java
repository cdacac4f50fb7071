/*
 * Compiles a range between two singleton bounds into bytecode that drives a RangeSequence kept in
 * a local variable. setup() creates that variable, preamble() constructs the sequence into it, and
 * render() checks and converts the two bounds on the stack, binds them to the sequence, and marks
 * the entry point where NEXT is invoked on each pass. push() reports whether the sequence has
 * items, restart() rewinds the sequence, and resetProvider() resets the two bound providers.
 * setup() must run before preamble() and render(), because both use the variable it creates.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.RangeSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

/**
 * A range expression such as <code>1 to 3</code>, iterated through a
 * <code>RangeSequence</code>.
 */

public class Range extends AbstractProvider
{
	
	
	/* *** DATA MEMBERS *** */
	
	protected Provider m_left;
	protected Provider m_right;
	private VarReference m_valueIndex;
	/**
	 * These casting variables are allocated only by typeCheck, and only when a bound needs an
	 * XQuery cast rather than a checked cast.
	 */
	private final VarReference m_leftUpCastVar;
	private final VarReference m_rightUpCastVar;
	
	/** The 'range' local name, constant for this implementation. */
	private static final CharArrayReference LOCAL_NAME = new CharString("range"); // CONST
	
	
	/* *** CONSTRUCTORS AND INITIALIZATION *** */
	

	public Range(XQueryExpression lexicalForm,
				  Provider left,
				  Provider right)
	{
		super(lexicalForm);
		assert left != null: "Range(): left is null.";
		assert right != null: "Range(): right is null.";
		
		m_left = left;
		m_right = right;
		// render() marks an entry point through setEntryPoint, which this flag announces.
		m_setsEntryPoint = true;
		m_leftUpCastVar = new VarReference(XMLTypes.XS_INTEGER);
		m_rightUpCastVar = new VarReference(XMLTypes.XS_INTEGER);
	}
	
	
	
	/* *** PhysicalStep INTERFACE *** */
	
	
	public void render(QNameTable nameTable,
				OutputSequence outputSequence,
				int depth)
		throws TLException
	{
		assert nameTable != null: "Indirect::render(): nameTable is null.";
		assert outputSequence != null: "Indirect::render(): outputSequence is null.";
		
		final QName physicalElement = nameTable.get(
			Physical.NAMESPACE_URI, LOCAL_NAME);
		outputSequence.storeElement(
			1, Physical.NAMESPACE_PREFIX, physicalElement, depth, null, true);
	}
	

	
	public void setup(CompilerCache cache)
	{
		super.setup(cache);
		// The RangeSequence in this variable is constructed once by preamble() and reused by
		// render(), push(), restart() and bind().
		m_valueIndex = VarReference.create(RangeSequence.CLASS, cache);
	}
	
	
	public final short getStackUsage()
	{ return 2; }
	
	
	public final short getStackNetUsage()
	{ return 2; }
	
	
	
	public ByteCodeOutputStream preamble(CompilerCache cache,
						  ByteCodeOutputStream instructions)
	{
		assert m_valueIndex != null;
		
		// m_valueIndex = new RangeSequence();
		instructions.newObject(RangeSequence.CLASS);
		// The constructor call consumes one reference, so the duplicate is the one left for the
		// store.
		instructions.write(ByteCode.DUP);
		instructions.invoke(RangeSequence.CONSTRUCTOR);
		instructions.store(m_valueIndex);
		return instructions;
	}
	
	
	public ByteCodeOutputStream render(CompilerCache cache,
						  ByteCodeOutputStream instructions)
	{
		cache.addInitializer(this);
		
		assert m_left.isSingleton() && m_right.isSingleton(); // implies, that runtime value is length 1
		
		// On entry the stack holds the left bound beneath the right bound, and emptyCheck leaves
		// that order in place.
		emptyCheck(cache, instructions);
		
		// typeCheck works on the top of the stack, so the right bound is handled first. Each swap
		// brings the other bound to the top, and after the second swap left is again beneath
		// right, as bind expects.
		typeCheck(cache, instructions, m_right, m_rightUpCastVar);
		instructions.swap();
		
		typeCheck(cache, instructions, m_left, m_leftUpCastVar);
		instructions.swap();
		
		// iterator.bind(start, end);
		bind(cache, instructions);
		
		// Each pass through the entry point loads the sequence, keeps a copy, and invokes NEXT on
		// the other copy.
		setEntryPoint(instructions, cache);
		instructions.load(m_valueIndex);
		instructions.write(ByteCode.DUP);
		instructions.invoke(InputSequence.NEXT);
		if (Debug.DEBUG) Debug.render(cache, instructions, instructions.size(), Debug.REPORT_INT);
		
		return instructions;
	} // render()
	
	
	public final void push(CompilerCache cache,
				  ByteCodeOutputStream instructions)
	{
		// This leaves the sequence beneath a flag that is 1 when the sequence has items. For
		// example, an empty sequence gives 1 from IS_EMPTY, and 1 ^ 1 = 0.
		instructions.load(m_valueIndex);
		instructions.write(ByteCode.DUP);
		instructions.invoke(InputSequence.IS_EMPTY);
		instructions.push(1);
		instructions.write(ByteCode.IXOR); // xor with 1 negates the isEmpty result
	}
	
	
	
	/**
	 * Reset both bound providers.
	 */
	public final void resetProvider(CompilerCache cache,
					 ByteCodeOutputStream instructions)
	{
		// Only the bound providers are reset here; the sequence itself is rewound by restart().
		m_left.reset(cache, instructions);
		m_right.reset(cache, instructions);
	}
	
	
	
	
	public void restart(CompilerCache cache, 
				 ByteCodeOutputStream instructions)
	{
		instructions.load(m_valueIndex);
		instructions.invoke(InputSequence.RESET);
	}
	
	public final boolean isSingleton()
	{ return false; }
	
	public final int getType()
	{ return 33; }
	
	public Source getOrigin()
	{ return mergeSources(m_left, m_right); }
	
	
	public void addOrigins(List<Source> consumers)
	{
		m_left.addOrigins(consumers);
		m_right.addOrigins(consumers);
	}
	
	
	
	/* *** INTERNAL METHODS *** */
	
	
	/**
	 * Bind the range sequence to the two bounds on the stack.
	 *
	 * @param instructions The instruction stream to use.
	 */
	protected void bind(CompilerCache cache, ByteCodeOutputStream instructions)
	{
		instructions.load(m_valueIndex);
		// From [left, right, seq], DUP_X2 gives [seq, left, right, seq], and POP drops the top
		// copy. This puts the receiver under both bounds for BIND.
		instructions.write(ByteCode.DUP_X2);
		instructions.write(ByteCode.POP);
		instructions.invoke(RangeSequence.BIND);
	} // bind()

	
	
	/**
	 * Build the bytecode which upcasts the bound on the stack.  If its
	 * type already conforms to the integer type, it is only checked;
	 * else it is cast to XS_INTEGER by an XQuery cast.
	 */
	protected void typeCheck(CompilerCache cache, ByteCodeOutputStream instructions, Provider op, VarReference upcastVar)
	{
		// A bound that statically conforms to type 33 and is not untyped only needs a checked cast
		// to XS_INTEGER; any other bound goes through an XQuery cast.
		if (AnalysisTools.conformDataType(op.getType(), 33, StaticContext.getInstance()) && AnalysisTools.isUntyped(op.getType()) == false)
		{
			instructions.checkCast(op.getLexicalForm(), XMLTypes.XS_INTEGER);
		}
		else
		{
			if(upcastVar.isInitialized()==false)
				upcastVar.allocate(cache, 33);
			instructions.load(upcastVar);
			// From [bound, var], DUP_X1 gives [var, bound, var], and SWAP gives [var, var, bound]
			// before the cast call.
			instructions.write(ByteCode.DUP_X1);
			instructions.write(ByteCode.SWAP);
			instructions.invokeXQueryCast(op.getLexicalForm());
		}
	}
	
	private void emptyCheck(CompilerCache cache,ByteCodeOutputStream instructions)
	{
		// Empty bounds are tested only when StaticContext.isNov2003() holds; otherwise both bounds
		// pass through unchecked.
		if(StaticContext.isNov2003()){
			instructions.dup();
			instructions.invoke(XMLTypes.IS_EMPTY);
			// When IS_EMPTY gives 0, the jump skips the throw. When the bound is empty, pop2
			// removes both bounds before the exception code.
			final int noThrow1 = instructions.ifEqualToZero();
			instructions.pop2();
			exception("xq-dynamic-00002", cache, instructions, getLexicalForm(), m_left);
			instructions.land(noThrow1);
			// The swap brings the lower bound to the top for the same test, and the final swap
			// restores left beneath right.
			instructions.swap();
			instructions.dup();
			instructions.invoke(XMLTypes.IS_EMPTY);
			final int noThrow2 = instructions.ifEqualToZero();
			instructions.pop2();
			exception("xq-dynamic-00002", cache, instructions, getLexicalForm(), m_right);
			instructions.land(noThrow2);
			instructions.swap();
		}
	}
	
} // class Range
