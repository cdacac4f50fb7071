package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xquery.common.SourceIterator;
import com.drabenix.xquery.plan.physical.PhysicalStep;

public class Load
		extends
			AbstractLogicalStep
		implements
			LogicalSelection {

	/**
	 * The selection number that this step assigns.
	 */
	protected int m_selection;

	/**
	 * A negative source marks a function-call load, which is serialized with the literal text
	 * instead of a number.
	 */
	protected int m_source;

	/**
	 * Flag specifying whether or not this step has been mapped to an Iterate step.
	 */
	protected boolean m_isMapped;

	private Assignment m_assignment;

	/*
	 * The local name of the step used in serialization.
	 */
	protected static final CharArrayReference LOCAL_NAME = new CharString("load");

	private static final CharArrayReference SOURCE = new CharString("source");

	private static final CharArrayReference CALL = new CharString("function call");

	protected static final CharArrayReference SELECTION = new CharString("selection");

	public Load(int source, int selection, Assignment assignment) {

		m_source = source;

		m_selection = selection;

		m_assignment = assignment;
	}

	/**
	 * Delegates to the paired assignment, so that assignment must be non-null and already given
	 * its entry point.
	 */
	public PhysicalStep getEntryPoint() {

		return m_assignment.getEntryPoint();
	}

	public final int getStepType() {

		return Logical.LOAD;
	} // end of getStepType() method.

	public final void getOrigin(SourceIterator iterator) {

		iterator.set(m_selection);
	} // end of getOrigin() method.

	public void render(QNameTable nameTable, OutputSequence outputSequence, int scope) throws TLException {

		assert nameTable != null : "Load::render(): nameTable is null.";
		assert outputSequence != null : "Load::render(): outputSequence is null.";

		XSUnsignedInt xsui = new XSUnsignedInt();
		int counter = 0;
		outputSequence.storeElement(++counter, Logical.NAMESPACE_PREFIX, nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME), scope, null, false);

		// Attach the source number only when it names a real source; the same holder is reused for
		// the selection below.
		if (m_source > -1)
			xsui.attachInteger(m_source);

		outputSequence.storeAttribute(++counter, null, nameTable.get((CharArrayReference) null, SOURCE), (m_source > -1 ? xsui : CALL), scope + 1, null, null, true);

		xsui.attachInteger(m_selection);
		outputSequence.storeAttribute(++counter, null, nameTable.get((CharArrayReference) null, SELECTION), xsui, scope + 1, null, null, true);
		// Release the holder only after both attributes that use it have been stored.
		xsui.release();
		xsui = null;
	} // end of render(QNameTable, OutputSequence, int)

	public final int getSelection() {

		return m_selection;
	}

	public final boolean isMapped() {

		return m_isMapped;
	} // end of isMapped() method.

	public final void map(Iterate step) {

		assert !m_isMapped : "Load::map(): already mapped!";

		m_isMapped = true;
	} // end of map() method.
} // end of Load class.
