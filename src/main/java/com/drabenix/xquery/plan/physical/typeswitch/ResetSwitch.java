/*
 * Emits the join point every typeswitch clause jumps to before leaving the switch, then jumps to
 * the target NOP. It saves the clause's sequence and status into EndTypeswitch's locals, or, when
 * every provider gives single values, just clears the begin step's indices.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.NOP;

public class ResetSwitch extends AbstractPhysicalStep {

	private NOP m_target;

	protected final BeginTypeswitch m_begin;

	/**
	 * Set by EndTypeswitch.setSteps, and true only when every provider is a singleton.
	 */
	protected boolean m_allSingleton;

	public ResetSwitch (BeginTypeswitch begin, NOP target) {
		m_target	= target;
		m_begin		= begin;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output) {
		EndTypeswitch end	= m_begin.getEnd();
		if (!m_allSingleton) {
			// The status is on top, so it is stored first, and reloading both leaves the stack as
			// it was for the code at the target.
			output.store(end.m_statusVar);
			output.store(end.m_currentVar);
			output.load(end.m_currentVar);
			output.load(end.m_statusVar);
		}
		else
			m_begin.uninitialize(output);
		output.write(ByteCode.GOTO);
		m_target.takeControl(output);
		return output;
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
