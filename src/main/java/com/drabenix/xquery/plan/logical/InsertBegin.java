/*
 * Logical step that opens an insert region in the plan; it reports the BEGIN_REDIRECT type and
 * counts as a write operation.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SourceIterator;

public class InsertBegin extends AbstractLogicalStep {

	public InsertBegin() {

		super();
	}

	public void render(QNameTable table, OutputSequence sequence, int scope) throws TLException {

		assert table != null;
		assert sequence != null;

		// The element is looked up through the String form of the namespace URI.
		sequence.storeElement(1, Logical.NAMESPACE_PREFIX, table.get(Logical.URI_STRING, "insert-begin"), scope, null, false);
	}

	public final int getStepType() {

		return Logical.BEGIN_REDIRECT;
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
