/*
 * Emits the jump back to the provider being iterated. render resets each registered step in the
 * order it was added, hands control to the provider, marks this step's entry point and then emits
 * a reset of the provider. Steps are registered through addProviderToReset, and their list is
 * created on the first call.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

import java.util.ArrayList;
import java.util.List;

/**
 * SequenceIterate
 * Hands control back to the provider being iterated, resetting the registered steps first.
 *
 */
public class SequenceIterate extends AbstractPhysicalStep {
	/**
	 * Provider to iterate over
	 */
	private Provider m_iterateTo;
	/**
	 * Null until the first addProviderToReset, and null means nothing is reset before the jump.
	 */
	private List<PhysicalStep> m_stepsToReset;

	public SequenceIterate(Provider iterateTo) {
		assert (iterateTo != null) : "SequenceIterate(): iterateTo is null.";

		m_iterateTo = iterateTo;
		m_setsEntryPoint = true;
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		outputSequence.storeElement(0, Physical.NAMESPACE_PREFIX, nameTable.get("http://www.provider.example/xquery/physical-plan", "sequence-iterate"), depth, null, true);
	}

	public final short getStackUsage() {
		// Uses up to two stack slots and leaves the stack depth unchanged.
		return 2;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * No preamble needs of being rendered.
	 * 
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (byteCodeOutputStream != null) : "SequenceIterate::render(): byteCodeOutputStream is null.";

		if (m_stepsToReset != null) {
			// Each registered step must be a Provider or the cast fails during render.
			for (PhysicalStep step : m_stepsToReset)
				((Provider) step).reset(compilerCache, byteCodeOutputStream);
		}

		byteCodeOutputStream.takeControl(m_iterateTo);

		// The entry point comes after takeControl, so the reset of m_iterateTo below runs after
		// entry rather than before the jump.
		setEntryPoint(byteCodeOutputStream, compilerCache);

		m_iterateTo.reset(compilerCache, byteCodeOutputStream);

		return byteCodeOutputStream;
	}

	/**
	 * Duplicates are kept, and a step added twice is reset twice.
	 */
	public final void addProviderToReset(PhysicalStep step) {
		if (m_stepsToReset == null)
			m_stepsToReset = new ArrayList<PhysicalStep>();

		m_stepsToReset.add(step);
	}
}
