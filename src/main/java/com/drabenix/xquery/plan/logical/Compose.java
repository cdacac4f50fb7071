/*
 * Logical step that marks where a sequence is composed. It adds only its step type and a rendering
 * to the base defaults.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

/*
 * The Compose step is used to represent the composition of a sequence.
 */
public class Compose extends AbstractLogicalStep {

	private static final CharArrayReference LOCAL_NAME = new CharString("compose");

	public Compose() {

		super();
	}

	// NO OPTIMIZATION

	public final int getStepType() {

		return Logical.COMPOSE;
	}

	public void render(QNameTable table, OutputSequence sequence, int scope) throws TLException {

		assert table != null : "Compose::render(): nameTable is null.";
		assert sequence != null : "Compose::render(): outputSequence is null.";

		// Composition carries no parameters, so it renders as a bare element at the given scope.
		sequence.storeElement(1, Logical.NAMESPACE_PREFIX, table.get(Logical.NAMESPACE_URI, LOCAL_NAME), scope, null, false);
	}
}
