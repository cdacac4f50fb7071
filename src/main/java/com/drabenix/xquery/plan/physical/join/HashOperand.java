package com.drabenix.xquery.plan.physical.join;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * Pairs a hash operand provider with the plan chain it begins, so the chain can be searched and
 * installed.
 */
public class HashOperand
{
	private final PhysicalStep		m_firstStep;
	private final Provider			m_operand;

	/**
	 * 	Construct an instance.
	 *
	 *	@param first	first step corresponding to the provider
	 *	@param operand	provider of the operand
	 */
	public HashOperand(PhysicalStep first, Provider operand)
	{
		m_firstStep = first;
		m_operand = operand;
	}

	/**
	 * 	Return the fully expanded plan.
	 *
	 *	@return a plan chain.
	 */
	public final PhysicalStep getFirstStep()
	{
		return m_firstStep;
	}

	/**
	 * 	Return the hash operand.
	 *
	 *	@return provider of hashed data.
	 */
	public final Provider getOperand()
	{
		return m_operand;
	}

	/**
	 * 	Return the optional cached provider that is connected
	 * 	to the plan chain for a hash operand.  Logical steps
	 *	are skipped.
	 */
	public final Cached getCachedSequence()
	{
		// Returns the first physical cached provider found along the chain, or null when there is
		// none.
		Cached cache = null;
		for (PlanStep step=m_firstStep;
			step!=null;
			step=step.next())
		{
			if (!step.isLogical()
				&& ((PhysicalStep) step).isProvider()
				&& ((Provider) step).isCached())
			{
				cache = (Cached) step;
				break;
			}
		}
		return cache;
	}

	/**
	 * 	Emit the installation code.
	 *
	 *	@param myCache	the compiler cache.
	 *	@param myOutput	the code output.
	 */
	public final void install(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		for (PlanStep step=m_firstStep;
			step!=null;
			step=step.next())
		{
			// Logical steps emit no code, so only physical steps are installed, in chain order.
			if (!step.isLogical())
				((PhysicalStep) step).install(
					myCache,
					myOutput);
		}	
	}
}
