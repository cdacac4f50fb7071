/*
 * Logical step that closes an insert region, paired with the one that opens it; it reports
 * END_REDIRECT and counts as a write operation.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SourceIterator;

public class InsertEnd extends AbstractLogicalStep {

	public InsertEnd() {

		super();
	}

	public void render(QNameTable table, OutputSequence sequence, int scope) throws TLException {

		assert table != null;
		assert sequence != null;

		// Starting the counter at zero gives the element index 1, as in the other render methods.
		int counter = 0;
		sequence.storeElement(++counter, Logical.NAMESPACE_PREFIX, table.get(Logical.URI_STRING, "insert-end"), scope, null, false);
	}

	public final int getStepType() {

		return Logical.END_REDIRECT;
	}

	/**
	 * This step names no selection, so it adds nothing to the source iterator.
	 */
	public final void getOrigin(SourceIterator iterator) {

		// Do nothing.
	}

	public boolean isWriteOperation() {

		return true;
	}
}
