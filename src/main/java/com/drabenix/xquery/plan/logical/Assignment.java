package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/*
 * Represents a variable assignment in a logical execution plan.
 *
 */
public class Assignment
		extends
			AbstractLogicalStep
		implements
			LogicalSelection {

	/** The selection number that this step selects.
	 */
	private int m_selection;

	/* Flag specifying whether or not this step has been mapped to an Iterate step.
	 */
	protected boolean m_isMapped;

	/**
	 * Set through setEntrypoint and returned by getEntryPoint; null until set.
	 */
	private Provider m_entryPoint;

	private final boolean m_isOuterJoin;

	/*
	 * The local name of the step used in serialization.
	 */
	protected static final CharArrayReference LOCAL_NAME = new CharString("assignment");

	/** Constructor.
	 * Build an assignment with the given selection number.
	 */
	public Assignment(int selection, boolean isOuterJoin) {

		m_selection = selection;
		m_isOuterJoin = isOuterJoin;
	}

	public final char getDisposition() {

		return 'A';
	} // end of getDisposition() method.

	public final boolean isOuterJoin() {

		return m_isOuterJoin;
	}

	/**
	 * Load steps bound to this assignment take their entry point from here, so it must be set
	 * before they ask for it.
	 */
	public final void setEntrypoint(Provider entryPoint) {

		m_entryPoint = entryPoint;
	}

	/** getStepType
	 * @return <code>ASSIGNMENT</code>.
	 */
	public final int getStepType() {

		return Logical.ASSIGNMENT;
	} // end of getStepType() method.

	/** getEntryPoint
	 * @return the physical step where the flow of control enters this step.
	 */
	public PhysicalStep getEntryPoint() {

		return m_entryPoint;
	}

	/** render
	 * Render this step into the output sequence using the given table and scope.
	 * The scope is the scope of the step itself, and children are at <code>scope + 1</code>.
	 * @param table the table to use to map strings to IDs.
	 * @param sequence the output sequence to render this step into.
	 * @param scope the scope of the step.
	 *
	 */
	public void render(QNameTable table, OutputSequence sequence, int scope) throws TLException {

		assert table != null : "Project::render(): nameTable is null.";
		assert sequence != null : "Project::render(): outputSequence is null.";

		// The element sits at the given scope and its attribute one level deeper, matching the
		// render contract.
		sequence.storeElement(1, Logical.NAMESPACE_PREFIX, table.get(Logical.NAMESPACE_URI, LOCAL_NAME), scope, null, false);
		// The attribute name reuses the selection name defined on Load, so both steps serialize it
		// the same way.
		sequence.storeAttribute(2, null, table.get((CharArrayReference) null, Load.SELECTION), new XSInteger(m_selection), scope + 1, null, null, true);
	} // end of render(QNameTable, OutputSequence, int)

	/** Get the selection number of this step.
	 * @return the selection number of this step.
	 */
	public final int getSelection() {

		return m_selection;
	} // end of getSelection() method.

	public final boolean isMapped() {

		return m_isMapped;
	} // end of isMapped() method.

	/** Map this selection to the given <code>Iterate</code> step.
	 */
	public final void map(Iterate step) {

		assert !m_isMapped : "Project::map(): already mapped!";

		m_isMapped = true;
	} // end of map() method.

} // end of Assignment class.
