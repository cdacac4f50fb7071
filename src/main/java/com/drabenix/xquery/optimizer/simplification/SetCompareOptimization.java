/*
 * Replaces an equality general comparison between a property and a constant sequence with a
 * SetCompare step once the sequence holds at least THRESHOLD members. getConstantSequence picks
 * the sequence from whichever side is exactly a ConstantSequence. isValid applies the size test.
 * optimize removes the sequence from the plan and swaps the comparison for the new step. record
 * reports the rewrite unless it was blocked.
 */
package com.drabenix.xquery.optimizer.simplification;

import com.drabenix.error.TLException;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.GeneralCompare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.optimized.SetCompare;
import com.drabenix.xquery.plan.physical.sequence.ConstantSequence;

public class SetCompareOptimization extends Optimization
{
	public 
		SetCompareOptimization(Restrict restriction, GeneralCompare compare)
	{
		m_restriction = restriction;
		m_generalCompare = compare;
	}

	public LogicalStep getLogicalStep() { return m_restriction; }
	public boolean isValid()
	{
		// With a THRESHOLD of 8, a sequence of 7 constants is rejected and one of 8 is accepted.
		return getConstantSequence().getSize() >= THRESHOLD;
	}

	public final boolean isProhibitive() 
	{ 
		// Returns the inverse of the inherited m_isInvalidated flag.
		return !m_isInvalidated;
	}

	public final LogicalStep optimize(
			ExecutionPlan plan, LogicalStep imageMember
			)
	{
		ConstantSequence constant;
		Provider property;
		// Only comparisons that use the Equals operator are expected here.
		assert m_generalCompare.getOperator() == Equals.getInstance();
		Provider lhs = m_generalCompare.getLeftHandSide();
		Provider rhs = m_generalCompare.getRightHandSide();

		// This is an exact class test, the same one getConstantSequence uses, so both pick the
		// same side; the left side is preferred when both sides qualify.
		if(lhs.getClass() == ConstantSequence.class)
		{
			constant = (ConstantSequence) lhs;
			property = rhs;
		}
		else
		{
			assert rhs instanceof ConstantSequence;
			constant = (ConstantSequence) rhs;
			property = lhs;
		}

		SetCompare setCompare = new SetCompare
			(m_restriction.getLexical(), property, 
			 constant, m_generalCompare.getDataType());

		// The SetCompare takes the sequence directly, so the sequence is removed as a standalone
		// step before the comparison is swapped out.
		plan.delete(constant);
		plan.replace(m_generalCompare, setCompare);

		return m_restriction;
	}

	public void record(OptimizationRecord record, boolean blocked)
		throws TLException
	{
		if (!blocked)
		{
			record.onOptimization(
					"set-compare",
					m_restriction.getLexical(), 32,
					"restriction optimized to use set inclusion " + 
					"instead of general compare.");
		}
	}

	public Provider getContext()
	{
		return m_restriction.getContextStep();
	}


	private ConstantSequence getConstantSequence()
	{
		// When neither side is exactly a ConstantSequence, the cast of the right side throws a
		// ClassCastException.
		return m_generalCompare.getLeftHandSide().getClass() == ConstantSequence.class ?
			(ConstantSequence) m_generalCompare.getLeftHandSide() : 
			(ConstantSequence) m_generalCompare.getRightHandSide();
	}


	private final Restrict m_restriction;
	private final GeneralCompare m_generalCompare;

	/**
	 * The smallest sequence size at which the rewrite is worth doing.
	 */
	private static final int THRESHOLD = 8;
}
