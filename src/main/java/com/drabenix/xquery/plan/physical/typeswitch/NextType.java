/*
 * Emits one clause test of a typeswitch. On a true result it records the clause index, points any
 * VirtualReference at that clause and jumps to the clause's target step. On a false result it
 * resets the provider and either jumps to the default clause or bumps BeginTypeswitch's test
 * counter. In that second case it goes back to the provider and patches the begin table so the
 * re-read value lands on the code after this step.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

public class NextType extends AbstractPhysicalStep {


	private BeginTypeswitch m_begin;
	private PhysicalStep m_target;
	private PhysicalStep m_default;
	private int m_index;

	public NextType (BeginTypeswitch begin, int index) {
		m_begin	= begin;
		m_index	= index;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output) {
		// The test result on the stack becomes an int, and 0 jumps to the land point.
		output.invoke(XMLTypes.GET_BOOLEAN_VALUE);
		output.write(ByteCode.IFEQ);
		output.leap();

		VirtualReference virtualReference	=
			m_begin.getEnd().m_virtualReference;
		if (virtualReference != null)
			virtualReference.target(m_index, output, compilerCache);

		// EndTypeswitch's table reads this index to re-enter the matched clause.
		output.push(m_index);
		output.store(m_begin.getResultIndex());
		output.write(ByteCode.GOTO);
		m_target.takeControl(output);
		output.land();

		// Reached when the test fails, and the provider is reset so its value can be read again
		// for the next test.
		m_begin.resetProvider(compilerCache, output);
		if (m_default != null) {
			output.write(ByteCode.GOTO);
			m_default.takeControl(output);
		}
		else {
			// For index 0 the counter becomes 1 and case 1 of the begin table points here, so the
			// re-read value goes on to the next clause's test.
			output.increment(m_begin.getTestIndex(), 1);
			m_begin.jumpToProvider(output);
			CodeGenerator.tableSwitchBackpatchCase(m_begin.
				getTableAddress(), m_index + 1, output.size(), output);
		}
		return output;
	}

	public void render(QNameTable nameTable, OutputSequence output, int depth)
	throws TLException {
		output.storeElement(0, Physical.NAMESPACE_PREFIX,
			nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "next-type"), depth, null, true);
	}

	public short getStackUsage() {
		return 1;
	}

	public short getStackNetUsage() {
		return 0;
	}

	public PhysicalStep setTarget(PhysicalStep step) {
		m_target	= step;
		return	m_target;
	}

	public void setDefault(TypeClause clause) {
		m_default	= clause;
	}

}
