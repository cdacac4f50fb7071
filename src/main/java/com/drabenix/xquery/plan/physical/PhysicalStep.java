package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;

import java.util.List;

/**
 * A super-type interface for all physical plan steps.
 *
 * @see PlanStep
 */
public interface PhysicalStep extends PlanStep, Source
{
	
	/**
	 * Get the original parser representation of this step.
	 */
	public XQueryExpression getLexicalForm();
	
	
	/**
	 * Emit the code that hands control to this step.
	 *
	 * @param instructions The current instruction stream.
	 */
	public void takeControl(ByteCodeOutputStream instructions);
	
	
	/**
	 * Promote this step so that its position is tracked.
	 */
	public void trackPosition();
	
	
	/**
	 * Install this step into the instruction stream.
	 *
	 * @param cache      The cache of memory for conditional initialization.
	 * @param instructions The instruction stream at the insertion point.
	 */
	public ByteCodeOutputStream install(CompilerCache cache,
					       ByteCodeOutputStream instructions);
	
	
	/**
	 * Get the amount of stack space this step will use.
	 *
	 * @return The maximum amount of stack space.
	 */
	public short getStackUsage();
	
	/**
	 * Get the amount of stack space this step will consume on command.
	 *
	 * @return The net increase in stack usage.
	 */
	public short getStackNetUsage();
	
	/**
	 * Adds a block of initialization code for this step.
	 */
	public ByteCodeOutputStream preamble(CompilerCache cache,
							  ByteCodeOutputStream instructions);
	
	
	/**
	 * Adds a block of clean-up code for this step.
	 */
	public void cleanUp(CompilerCache cache, 
				 ByteCodeOutputStream instructions);
	
	
	/**
	 * Simplify this physical step if possible under local analysis.
	 */
	public PhysicalStep optimize() throws TLException;
	
	
	/**
	 * The original start tag index of the item that this step represents
	 * in the original query.
	 */
	public int getStartIndex();
	
	
	/**
	 * The original end tag index of the item that this step represents
	 * in the original query.
	 */
	public int getEndIndex();
	
	
	/**
	 * Push the position of this step onto the stack.  This method is only
	 * valid if position is being tracked.
	 *
	 * @see #trackPosition
	 */
	public ByteCodeOutputStream pushPosition(ByteCodeOutputStream instructions);
	
	
	/**
	 * Get the step which originates the data that this step is operating
	 * on.
	 */
	public Source getOrigin();
	
	
	/**
	 * Tells this PhysicalStep to add its position sources to a list of
	 * potential sources for document order.
	 *
	 * @param sources The list to add document order sources to.
	 */
	public void addOrigins(List<Source> sources);
	
	
	/**
	 * Return whether this PhysicalStep produces a Provider instance.
	 */
	public boolean isProvider();
	
	
	/**
	 * Return the index of this step.
	 */
	public int getStepIndex();
	
	
	/**
	 * Set the index of this step.
	 *
	 * @see #setup
	 */
	public void setStepIndex(int localIndex);
	
	
	/**
	 * Do any preliminary setup work for the local variables maintained
	 * by this step.
	 *
	 * @see #setStepIndex
	 */
	public void setup(CompilerCache cache);
	
	
	/**
	 * Whether this step has to be reset on each iteration.
	 */
	public boolean isResetRequiredOnIteration();
	
	
}
