package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xquery.common.SourceIterator;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SequenceIterate;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;

import java.util.Iterator;
import java.util.List;

/*
 * The <code>Iterate</code> step is responsible for moving iteration
 * forward over a block until completion.
 *
 */
public class Iterate extends AbstractLogicalStep {

	/**
	 * Set once flowTo has wrapped the controlled selection in loop steps.
	 */
	protected boolean m_isUnderControl;

	/** Selection number for this step.
	 */
	protected int m_selection;

	private SequenceIterate m_sequenceIterate;

	/*
	 * The local name of the step used in serialization.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString("iterate");

	/**
	 * Attribute name used when the selection number is serialized.
	 */
	private static final String STEP = "step";

	/** Constructor.
	 * Create an <code>Iterate</code> step with the given selection number.
	 * @param selection an integer indexing a selection
	 * 		  that this step assigns to when iterating.
	 */
	public Iterate(int selection) {

		super();

		assert selection >= 0 : "Iterate(): selection is negative.";

		m_selection = selection;
		m_isUnderControl = false;
	}

	public final int getStepType() {

		return Logical.ITERATE;
	}

	public final void getOrigin(SourceIterator iterator) {

		// Do nothing.
	}

	public void render(QNameTable table, OutputSequence sequence, int scope) throws TLException {

		assert table != null : "Iterate::render(): nameTable is null.";
		assert sequence != null : "Iterate::render(): outputSequence is null.";

		XSUnsignedInt xsui = new XSUnsignedInt();
		int i = 0;
		sequence.storeElement(++i, Logical.NAMESPACE_PREFIX, table.get(Logical.NAMESPACE_URI, LOCAL_NAME), scope, null, false);

		xsui.attachInteger(m_selection);
		sequence.storeAttribute(++i, null, table.get((CharArrayReference) null, STEP), xsui, scope + 1, null, null, true);
	} // end of render() method.

	public final int getSelection() {

		return m_selection;
	}

	public final boolean isUnderControl() {

		return m_isUnderControl;
	} // end of isUnderControl() method.

	/**
	 * <code>flowTo</code> generates control flow constructs around a <code>LogicalSelection</code>.
	 *
	 * @param plan an <code>ExecutionPlan</code> containing this <code>Iterate</code>.
	 * @param destination a <code>LogicalSelection</code> controlled by this step.
	 */
	public final void flowTo(ExecutionPlan plan, LogicalSelection destination) {

		m_isUnderControl = true;

		/*
		 * Insert a SequenceIterate after the tail of this Iterate's scope.
		 */
		final Provider entryPoint = (Provider) destination.getEntryPoint();
		// The SequenceIterate goes after the last step of this scope, so it runs once the whole
		// body is done, and belongs to the body scope.
		PlanStep segmentTail = ExecutionPlan.lastInScope(this);
		assert segmentTail != null : "Iterate::flowTo(): last is null.";
		m_sequenceIterate = new SequenceIterate(entryPoint);
		plan.insertAfter(m_sequenceIterate, segmentTail);
		m_sequenceIterate.setScope(m_scope + 1);

		/*
		 * Find the scope of the assignment step and then wrap the code after the assignment scope in a CheckIteration.
		 */
		CheckIteration check = new CheckIteration(entryPoint, m_sequenceIterate);
		// Skip past everything nested deeper than the selection, plus ignorable logical steps and
		// physical 'p' steps, so the check lands before the first real step at the loop scope.
		PlanStep next = destination.next();
		final int loopScope = destination.getScope();
		// The loop assumes such a step exists; reaching the end of the plan would throw on the
		// null step.
		while (checkIterationStep(next, loopScope)) {
			next = next.next();
		}

		plan.insertBefore(check, next);
		check.setScope(loopScope);
	}

	/*
	 * This method adds providers to reset at the end of the controlled loop.
	 *
	 * @param providers a <code>List<PhysicalStep></code> containing the providers to reset.
	 */
	public final void scheduleForReset(List<PhysicalStep> providers) {

		if (providers != null && !providers.isEmpty()) {
			Iterator<PhysicalStep> associated = providers.iterator();
			while (associated.hasNext()) {
				final PhysicalStep nextSibling = associated.next();

				m_sequenceIterate.addProviderToReset(nextSibling);
			}
		}
	}

	/**
	 * A step counts as part of the iteration region when it is deeper than the loop scope or can
	 * be skipped at that scope.
	 */
	protected static boolean checkIterationStep(PlanStep s, int loopScope) {

		return s.getScope() > loopScope ||

		(s.isLogical() ? ((LogicalStep) s).isIgnorable() : s.getDisposition() == 'p');
	}
}
