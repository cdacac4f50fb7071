package com.drabenix.xquery.optimizer.simplification;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Lets a restriction that duplicates an earlier one reuse that one's result instead of evaluating
 * it again.
 */
public class RedundancyOptimization extends Optimization
{
	public RedundancyOptimization(Restrict restrict)
	{
		m_restriction = restrict;
	}

	public LogicalStep getLogicalStep() { return null; }
	public boolean isSecondPass() { return false; }
	public boolean isValid()
	{
		// Only valid while the restriction still has an original to reuse.
		return super.isValid() && m_restriction.getOriginal() != null;
	}
	public boolean isProhibitive() { return true; }

	/**
	 * Makes this restriction reuse the result of its outermost original:
	 * unless already done, the original is precalculated into a temp
	 * that is inserted after its proper context, and this restriction is
	 * then replaced with an indirection to the precalculated entry point.
	 */
	public LogicalStep optimize(ExecutionPlan plan, LogicalStep step)
	{
		Restrict original = m_restriction.getOriginal();

		if (original != null)
		{
			// Follows the chain of originals to the outermost one, so every duplicate shares one
			// precalculated result.
			while (original.getOriginal() != null) { original = original.getOriginal(); }

			Provider preCalculated;

			if (!original.isPrecalculated())
			{
				Temp temp = new Temp();
				preCalculated = (Provider) original.getEntryPoint();

				temp.assumeStepsOf(original);

				// append a consumer of the entry point to the temp
				Consume consume = new Consume(preCalculated, false);
				temp.append(consume);

				original.replaceAllWith(preCalculated.indirect(
					preCalculated.getLexicalForm(),
					1,
                    12, true));

				// Marking the original as precalculated makes later duplicates take the else
				// branch and reuse preCalculated.
				original.precalculate(preCalculated);

				// insert the temp right behind the original's proper
				// context, then shift the scopes of the steps in between
				Provider actualSequence = 
					original.getProfile().getProperContext().getActual();

				plan.insertAfter(temp, 
					actualSequence, actualSequence.getScope() + 1);

				// Steps moved into the temp keep their old scopes; the offset between the temp and
				// the original is added to each of them, up to but not including the consumer.
				int shift = temp.getScope() - original.getScope();

				if (shift != 0)
				{
					PlanStep intermediate = temp.next();

					while (intermediate != consume)
					{
						intermediate.setScope(intermediate.getScope() + shift);
						intermediate = intermediate.next();
					}
				}

				// the consumer sits one scope below the temp
				consume.setScope(temp.getScope() + 1);

				assert plan.isValid();
			}
			else preCalculated = original.getPrecalculated();

			// replace the current restriction with an indirection to
			// the precalculated entry point
			m_restriction.replaceAllWith(preCalculated.indirect
				(m_restriction.getLexical(), 
				1,
                12, true));
		}

		// Returns the outermost original, or null when there is none.
		return original;
	}
		
	public void record(OptimizationRecord record, boolean blocked)
		throws TLException
	{
	}

	public Provider getContext()
	{
		return m_restriction.getContextStep();
	}

	private Restrict m_restriction;
}
