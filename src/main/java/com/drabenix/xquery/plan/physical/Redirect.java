package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Base class for steps which replace the current output sequence,
 * saving the current output state first.
 */

public abstract class Redirect extends AbstractPhysicalStep
{
	    
	/**
	 * The old (temporarily replaced) output sequence.
	 */
	protected VarReference m_outputIndex;
	
	/**
	 * The old (replaced) value for the node counter.
	 */
	protected VarReference m_nodeCounter;
	
	/**
	 * The old (replaced) value for depth.
	 */
	protected VarReference m_depthIndex;
	
	/**
	 * The old (replaced) text status.
	 */
	protected VarReference m_textIndex;
	
	/**
	 * The old (replaced) document status.
	 */
	protected VarReference m_documentStatusVar;
	
	
	/**
	 * Subclasses supply redirect() and getRedirectStackUsage(). This class saves and restores the
	 * surrounding output state.
	 */
	protected Redirect(XQueryExpression lexicalForm)
	{ super(lexicalForm); }
	
	
	public void setup(CompilerCache cache)
	{
		// Five slots are allocated for the saved state: the output sequence, node counter, depth,
		// text status and document status.
		super.setup(cache);
		m_outputIndex = VarReference.create(XMLIO.OUTPUT_SEQUENCE, cache);
		m_nodeCounter = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		m_depthIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		m_textIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		m_documentStatusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
	} // setup()
	
	public ByteCodeOutputStream preamble(CompilerCache cache,
						  ByteCodeOutputStream instructions)
	{
		// The duplicated 0 initialises both depth and text status. The node counter starts at 1
		// and the document status at false.
		instructions.push(0);
		instructions.write(ByteCode.DUP);
		instructions.store(m_depthIndex);
		instructions.store(m_textIndex);
		instructions.push(1);
		instructions.store(m_nodeCounter);
		instructions.push(false);
		instructions.store(m_documentStatusVar);
		return instructions;
	}
	
	
	public ByteCodeOutputStream render(CompilerCache cache,
						  ByteCodeOutputStream instructions)
	{
		// render() registers the initializer itself, so preamble() only runs for steps that are
		// actually rendered.
		cache.addInitializer(this);
		/*
		 * Save the current state, then make the sequence left by
		 * redirect() the current output sequence.
		 */
		saveState(cache,instructions);
		redirect(cache, instructions);
		// This store consumes the new sequence that redirect() left on the stack, which keeps the
		// net stack usage at 0.
		instructions.store(XQueryClassInstance.OUTPUT_INDEX);
		return instructions;
	}
	
	/**
	 * One slot plus the stack space used by the redirect.
	 */
	public short getStackUsage()
	{ return (short)(1 + getRedirectStackUsage()); }
	
	
	/**
	 * The stack is left unchanged.
	 */
	public short getStackNetUsage()
	{ return 0; }
	
	
	/**
	 * Add the bytecodes which leave the new output sequence on the
	 * stack.
	 *
	 * @see #getRedirectStackUsage
	 */
	protected abstract void redirect(CompilerCache cache, ByteCodeOutputStream instructions);
	
	
	/**
	 * Get the amount of stack space used by the redirect.
	 *
	 * @see #redirect
	 */
	protected abstract short getRedirectStackUsage();
	

	
	/**
	 * Place the original nesting depth level on the stack.
	 */
	protected final void pushOriginalDepth(ByteCodeOutputStream instructions)
	{ instructions.load(m_depthIndex); }
	
	
	/**
	 * Place the original counter position on the stack.
	 */
	protected final void pushOriginalNodeCounter(ByteCodeOutputStream instructions)
	{ instructions.load(m_nodeCounter); }
	
	
	
	/* Helper method to save state to memory*/
	
	protected final void saveState(CompilerCache cache, ByteCodeOutputStream instructions)
	{	 
		// save old state
		instructions.load(XQueryClassInstance.OUTPUT_INDEX);
		// This is the sequence that the redirect replaces. Subclasses restore it from here.
		instructions.store(m_outputIndex);
		cache.pushNodeCounter(instructions);
		instructions.store(m_nodeCounter);
		cache.pushDepth(instructions);
		instructions.store(m_depthIndex);
		cache.pushTextStatus(instructions);
		instructions.store(m_textIndex);
		
		// The document status is saved last, immediately before resetState() clears the live
		// state.
		cache.pushDocumentStatus(instructions);
		instructions.store(m_documentStatusVar);	
		// reset state
		cache.resetState(instructions);	
	}
	
	
}
