/*
 * Forwards to a provider chosen later through setSelection. render emits a reset of the selected
 * provider unless suppress has been called. push, getType and resetProvider pass straight through
 * to it. m_selected must be set before any of these run, and the plan rendering records whether
 * the reset is emitted.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public class Selection extends AbstractProvider {

	/**
	 * Stays null until setSelection, and only the asserts guard its use.
	 */
	protected Provider m_selected;

	/**
	 * Once set by suppress it stays true, since no method clears it.
	 */
	protected boolean m_isSuppressed = false;

	private static final CharArrayReference LOCAL_NAME = new CharString("selection");

	private static final String RESET = "reset";

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert (nameTable != null) : "Selection::render(): nameTable is null.";
		assert (outputSequence != null) : "Selection::render(): outputSequence is null.";

		// Pre-incremented, so the element is stored at 1 and the reset attribute at 2.
		int index = 0;

		// rendering element tags
		outputSequence.storeElement(++index, Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
		// The attribute is the inverse of m_isSuppressed: a suppressed selection renders reset as
		// false.
		outputSequence.storeAttribute(++index, null, nameTable.get(null, RESET), m_isSuppressed ? XSBoolean.FALSE : XSBoolean.TRUE, depth + 1, null, null,
				true);
	}

	public final short getStackUsage() {
		return 0;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (compilerCache != null) : "Selection::preamble(): compilerCache is null.";
		assert (byteCodeOutputStream != null) : "Selection::preamble(): byteCodeOutputStream is null.";

		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (compilerCache != null) : "Selection::render(): compilerCache is null.";
		assert (byteCodeOutputStream != null) : "Selection::render(): byteCodeOutputStream is null.";
		assert (m_selected != null) : "Selection::render(): m_selected is null.";

		// Without suppress, every pass through render resets the selected provider.
		if (!m_isSuppressed) {
			m_selected.reset(compilerCache, byteCodeOutputStream);
		}

		return byteCodeOutputStream;
	}

	/**
	 * Never a singleton, whatever the selected provider is.
	 */
	public final boolean isSingleton() {
		return false;
	}

	public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (m_selected != null) : "Selection::push(): m_selected is null.";

		m_selected.push(compilerCache, byteCodeOutputStream);
	}

	public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (m_selected != null) : "Selection::reset(): m_selected is null.";

		m_selected.reset(compilerCache, byteCodeOutputStream);
	}

	public final int getType() {
		assert (m_selected != null) : "Selection::getType(): m_selected is null.";

		return m_selected.getType();
	}

	/**
	 * Can be called again to replace the selection.
	 */
	public final void setSelection(Provider provider) {
		m_selected = provider;
	}

	public final void suppress() {
		m_isSuppressed = true;
	}
}
