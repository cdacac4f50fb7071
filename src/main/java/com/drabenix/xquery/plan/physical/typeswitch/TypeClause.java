/*
 * Ends one typeswitch clause. If the clause yields a single value, it is wrapped in the begin
 * step's wrapper sequence and the single flag is set; otherwise the flag is cleared. Either way
 * control then jumps to the shared ResetSwitch. Both flag writes are skipped when every provider
 * is a singleton, since EndTypeswitch then emits no re-entry table that reads the flag.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

public class TypeClause extends AbstractPhysicalStep {

	private ResetSwitch m_reset;

	private boolean m_handleSingleton;

	public TypeClause (ResetSwitch reset, boolean handleSingleton) {
		m_reset	= reset;
		m_setsEntryPoint	= true;
		m_handleSingleton	= handleSingleton;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output) {
		// m_allSingleton is read at render time, so EndTypeswitch.setSteps must have run by then.
		// Wrapping also needs the begin step's wrapper, which exists only if handleSingleton was
		// called before setup.
		if (m_handleSingleton && !m_reset.m_allSingleton) {
			// wrap the single value in a sequence: swap, bind, dup, next
			output.load(m_reset.m_begin.m_wrapper);
			output.write(ByteCode.SWAP);
			output.invoke(TypedValueSequence.BIND);
			output.write(ByteCode.DUP);
			output.invoke(InputSequence.NEXT);
			output.push(true);
			output.store(m_reset.m_begin.getEnd().m_singleFlag);
		}
		else if (!m_reset.m_allSingleton) {
			output.push(false);
			output.store(m_reset.m_begin.getEnd().m_singleFlag);
		}
		output.write(ByteCode.GOTO);
		m_reset.takeControl(output);
		// The entry point comes after the jump, so control that returns for the next item resumes
		// at the code emitted after this step instead of wrapping again.
		setEntryPoint(output, compilerCache);
		return	output;
	}

	public void render(QNameTable nameTable, OutputSequence output, int depth)
	throws TLException {
	}

	public short getStackUsage() {
		return 0;
	}

	public short getStackNetUsage() {
		return 0;
	}

}
