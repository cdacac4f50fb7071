package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.cache.BeginReorder;
import com.drabenix.xquery.plan.physical.cache.EndReorder;
import com.drabenix.xquery.plan.physical.cache.Reorder;

public class Order extends AbstractLogicalStep implements LogicalSelection {

	private final int m_selection;

	private final boolean m_isStable;

	private final boolean m_isAscending;

	private final boolean m_isEmptyGreatest;

	/**
	 * Unlike Load and Assignment, mapping again is not asserted against.
	 */
	private boolean m_isMapped;

	/**
	 * The three reorder steps are null until associate is called.
	 */
	private BeginReorder m_beginReorder;

	private Reorder m_reorder;

	private EndReorder m_endReorder;

	private static final CharArrayReference LOCAL_NAME = new CharString("order");

	private static final String SELECTION = "selection";

	private static final String STABLE = "stable";

	private static final String IS_ASCENDING = "is-ascending";

	private static final String IS_EMPTY_GREATEST = "is-empty-greatest";

	public Order(int selection, boolean isStable, boolean isAscending, boolean isEmptyGreatest) {

		m_selection = selection;

		m_isStable = isStable;

		m_isAscending = isAscending;

		m_isEmptyGreatest = isEmptyGreatest;
	}

	public final int getStepType() {

		return Logical.ORDER;
	}

	public void render(QNameTable table, OutputSequence sequence, int scope) throws TLException {

		assert table != null : "Compose::render(): nameTable is null.";
		assert sequence != null : "Compose::render(): outputSequence is null.";


		int counter = 0;
		sequence.storeElement(++counter, Logical.NAMESPACE_PREFIX, table.get(Logical.NAMESPACE_URI, LOCAL_NAME), scope, null, false);

		final XSInteger integer = new XSInteger();
		integer.attachInteger(m_selection);
		sequence.storeAttribute(++counter, null, table.get((CharArrayReference) null, SELECTION), integer, scope + 1, null, null, true);
		sequence.storeAttribute(++counter, null, table.get((CharArrayReference) null, STABLE), m_isStable ? XSBoolean.TRUE : XSBoolean.FALSE, scope + 1, null, null, true);
		sequence.storeAttribute(++counter, null, table.get((CharArrayReference) null, IS_ASCENDING), m_isAscending ? XSBoolean.TRUE : XSBoolean.FALSE, scope + 1, null, null, true);
		sequence.storeAttribute(++counter, null, table.get((CharArrayReference) null, IS_EMPTY_GREATEST), m_isEmptyGreatest ? XSBoolean.TRUE : XSBoolean.FALSE, scope + 1, null, null, true);
	}

	public int getSelection() {

		return m_selection;
	}

	public boolean isMapped() {

		return m_isMapped;
	}

	public void map(Iterate step) {

		m_isMapped = true;
	}

	/**
	 * Walk forward to the last step before the scope returns to this step's level, then back up to
	 * the nearest physical step exactly one level deeper.
	 */
	public PhysicalStep getEntryPoint() {

		PlanStep entrypoint = next();
		// Assumes a step at this scope follows the body; otherwise next() returns null at the end
		// of the plan and the call fails.
		while (entrypoint != null && entrypoint.next().getScope() != m_scope) {

			entrypoint = entrypoint.next();
		}

		assert entrypoint != null;
		// May step back past this step's own body if none of its steps is physical at scope plus
		// one.
		while (entrypoint.getScope() != m_scope + 1 || entrypoint.isLogical()) {

			entrypoint = entrypoint.previous();
		}

		return (PhysicalStep) entrypoint;
	}

	/*
	 * Associate a set of <code>PhysicalStep</code>'s which will be
	 * used to implement the <code>Ordering</code> processing model.
	 *
	 * @param begin a <code>BeginReorder</code> providing entry into the model.
	 * @param order a <code>Reorder</code> used sort keys into order.
	 * @param end a <code>EndReorder</code> providing instantiation of a sequence of items.
	 */
	public final void associate(BeginReorder begin, Reorder order, EndReorder end) {

		m_beginReorder = begin;

		m_reorder = order;

		m_endReorder = end;
	}

	/*
	 * Obtain a reference to the <code>BeginReorder</code> step associated with this <code>Ordering</code> step.
	 *
	 * @return a <code>BeginReorder</code> or <code>null</code> if no association exists.
	 */
	public final BeginReorder getBeginning() {

		return m_beginReorder;
	}

	/*
	 * Obtain a reference to the <code>Reorder</code> step associated with this <code>Ordering</code> step.
	 *
	 * @return a <code>Reorder</code> or <code>null</code> if no association exists.
	 */
	public final Reorder getKeyOrdering() {

		return m_reorder;
	}

	/*
	 * Obtain a reference to the <code>EndReorder</code> step associated with this <code>Ordering</code> step.
	 *
	 * @return a <code>EndReorder</code> or <code>null</code> if no association exists.
	 */
	public final EndReorder getEnd() {

		return m_endReorder;
	}
}
