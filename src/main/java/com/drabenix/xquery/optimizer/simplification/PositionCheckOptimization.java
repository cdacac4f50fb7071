/*
 * Turns a restriction whose comparison pits a position against another provider into a
 * position-check step. The constructor records the restriction and which side of the comparison
 * holds the position. optimize reads the operands so that the position and its operator line up,
 * then picks one of two rewrites from the other operand. For a single constant, the whole
 * restriction is replaced in the plan by a PositionCheck placed after the position's counter.
 * record reports the rewrite under "position-check".
 */
package com.drabenix.xquery.optimizer.simplification;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.AnalysisToolsNov2003;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.ConstantProvider;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Last;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.optimized.LastCheck;
import com.drabenix.xquery.plan.physical.optimized.PositionCheck;

public class PositionCheckOptimization extends Optimization
{
	public PositionCheckOptimization(Restrict restriction, boolean isLeftLeaning)
	{
		assert restriction != null : "PositionCheckOptimization(): restriction is null.";
		m_restriction = restriction;
		m_isLeftLeaning = isLeftLeaning;
	}
	
	public LogicalStep getLogicalStep()
	{
		return m_restriction;
	}
	
	/**
	 * Always true, whichever path optimize takes.
	 */
	public final boolean isProhibitive()
	{
		return true;
	}

	public final LogicalStep optimize(ExecutionPlan plan, LogicalStep step)
	{
		// The cast assumes the extracted step is a Compare; any other step type raises a
		// ClassCastException here.
		Compare compare = (Compare) m_restriction.extract(false, '?');
		Provider constant;
		Position position;
		Operator operator;
		// Both branches yield the constant, the Position and an operator; the right-leaning branch
		// takes the operator's flip() because its operands are read in swapped order.
		if(m_isLeftLeaning)
		{
			constant = compare.getRightHandSide().getActual();
			position = (Position) compare.getLeftHandSide().getActual();
			operator = compare.getOperator();
		}
		else
		{
			constant = compare.getLeftHandSide().getActual();
			position = (Position) compare.getRightHandSide().getActual();
			operator = compare.getOperator().flip();
		}

		Counter counterImage;
		// The counter is extracted before the plan is changed so that it can be put back after the
		// check at the end of the single-constant path; it may be null.
		Counter counter = (Counter) m_restriction.extract(false, '1');

		// Only a provider with disposition 'c' whose type passes the subClassOf test against 33
		// counts as a constant; anything else takes this first path. A constant provider whose
		// count is not one matches neither branch and leaves the plan unchanged.
		if(constant.getDisposition() != 'c'
				|| !AnalysisToolsNov2003.subClassOf(constant.getType(), 33))
		{
			/******* PATH FOR OTHER PROVIDERS **********/
			Provider contextStep = m_restriction.getContextStep();
			// Uses exact class equality, so a subclass of Last, or a Last over a dependent context
			// step, gets a PositionCheck instead of a LastCheck.
			if (constant.getClass() == Last.class && !(contextStep.isDependent()))
				new LastCheck(contextStep);
			else
				new PositionCheck
					(operator, contextStep, constant, position, true);

			if(m_isLeftLeaning)
				compare.getLeftHandSide().next();
			else
				m_restriction.next();
		}
		else if (((ConstantProvider)constant).getCount() == 1)
			/******* PATH FOR A SINGLE CONSTANT **************/
		{
			PositionCheck positionCheck;
			// Unlike the other path, which always passes true, the last argument here is false
			// when the restriction is an expression filter.
			positionCheck = new PositionCheck(
				operator, 
				m_restriction.getContextStep(), 
				((Constant) constant).getValue(), 
				position,
				!m_restriction.isExpressionFilter());

			counterImage = position.getCounter();

			// Anchors the insertion on the provider's actual step rather than on the counter
			// itself.
			if(counterImage.isProvider())
				counterImage = ((Provider) counterImage).getActual();

			// the whole restriction is replaced by the position check,
			// which is placed right after the position's counter
			plan.deleteAll(m_restriction, true);
			plan.insertAfter(positionCheck, counterImage, 
					m_restriction.getScope());
			// Runs after the check is inserted, so the counter lands directly behind it; when no
			// counter was extracted, nothing is re-added.
			if (counter != null) { plan.insertAfter(counter, positionCheck); }
		}

		// Returns null on every path.
		return null;
	}

	public void record(OptimizationRecord record, boolean blocked)
		throws TLException
	{
		// Nothing is reported unless the record is interested in category 0; a blocked rewrite is
		// reported with a trailing null.
		if (record.isOfInterest(0)) {
			if (blocked) {
				record.onBlockedOptimization(
						"position-check",
						m_restriction.getLexical(), 
						0,
						m_restriction, null);
			} else {
				record.onOptimization(
						"position-check",
						m_restriction.getLexical(), 
						0,
						m_restriction);
			}
		}
	}

	private final Restrict m_restriction;
	/**
	 * True when the position is the comparison's left operand.
	 */
	private final boolean m_isLeftLeaning;
}
