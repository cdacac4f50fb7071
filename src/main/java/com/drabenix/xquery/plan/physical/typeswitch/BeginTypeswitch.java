/*
 * Emits the bytecode that opens a typeswitch. It resets two int locals: the clause test counter
 * and the matched clause index. It can also build a wrapper sequence, and it lays down a
 * tableswitch on the test counter that sends each value coming back from the provider to the right
 * clause test. NextType steps fill in the later table cases and use resetProvider and
 * jumpToProvider to loop back here. The EndTypeswitch returned by getEnd reads the matched index
 * to resume the chosen clause, and handleSingleton must be called before setup for the wrapper
 * local to exist.
 */
package com.drabenix.xquery.plan.physical.typeswitch;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.Provider;

public class BeginTypeswitch extends AbstractPhysicalStep {

	private Provider m_provider;

	private int m_count;

	private EndTypeswitch m_end;

	protected SequenceType m_type;

	private int m_tableAddress;

	private boolean m_employWrapper;

	private VarReference m_testIndex;

	private VarReference m_resultIndex;

	protected VarReference m_wrapper;

	public BeginTypeswitch (XQueryExpression source, Provider provider, SequenceType type, int count) {
		super (source);
		m_count	= count;
		m_provider	= provider;
		// each clause test re-reads the provider after resetProvider
		m_provider.require(Provider.RESET);
		m_type	= type;
	}

	public void setup(CompilerCache cache) {
		super.setup(cache);
		m_testIndex	= VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		m_resultIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		// m_employWrapper is set only by handleSingleton, so a call after setup leaves m_wrapper
		// null and preamble skips creating it.
		if (m_employWrapper)
			m_wrapper	= VarReference.create(TypedValueSequence.CLASS, cache);
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output) {
		// The end step's locals get their null and false values here, before any jump can read
		// them.
		m_end.initialize(compilerCache, output);
		compilerCache.addInitializer(this);

		// Cases run from 0 to m_count - 2. Case 0 is patched just below to fall into the first
		// clause test, and each NextType patches case index + 1 to the code that follows it, so
		// for m_count 3 the cases are 0 and 1.
		m_tableAddress = CodeGenerator.tableSwitch
			(m_testIndex, 0, m_count - 2, output);
		// A test counter outside that range lands here, drops the provider's value and raises an
		// internal error.
		CodeGenerator.tableSwitchBackpatchDefault(m_tableAddress, output.size(), output);
		// pop the provider's value (one or two stack slots)
		output.write
			(m_provider.isSingleton() ? 87 : 88);
		exception("!!!Internal Error!!! BeginTypeswitch: " +
			"switch value out of range.", compilerCache, output,
			getLexicalForm());

		// Case 0 points at whatever is emitted next, which is the first clause test.
		CodeGenerator.tableSwitchBackpatchCase(m_tableAddress, 0,
			output.size(), output);
		return output;
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
		ByteCodeOutputStream output) {

		// The test counter starts at 0 and the result index at -1, meaning no clause has matched
		// yet.
		uninitialize(output);
		if (m_wrapper != null) {
			// The wrapper is a sequence typed by the end step's basic type, and clauses that yield
			// single values bind into it later.
			output.push(m_end.getType());
			output.invoke(TypedValueSequence.CREATE_BY_TYPE);
			output.store(m_wrapper);
		}
		return super.preamble(compilerCache, output);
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

	/**
	 * True only for the final clause index, count - 1.
	 */
	protected boolean isLast (int type) {
		return	type == m_count - 1;
	}

	protected void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream output) {
		m_provider.reset(compilerCache, output);
	}

	protected void jumpToProvider(ByteCodeOutputStream output) {
		// Resetting a direct reference also resets its parents, so the next read starts at the
		// outermost of them, which hands control on to the operand in its context.
		Provider provider = m_provider;
		// For example, a reference whose parent also needs its parent is climbed twice, and the
		// jump targets the outermost one.
		while (provider instanceof AbstractReference && ((AbstractReference) provider).needsParent())
			provider = (Provider) ((AbstractReference) provider).getParent();
		output.write(ByteCode.GOTO);
		provider.takeControl(output);
	}

	public int getTableAddress() {
		return	m_tableAddress;
	}

	/**
	 * The end is created on the first call and then shared, so NextType, ResetSwitch and
	 * TypeClause all work on the same end step and its locals.
	 */
	public EndTypeswitch getEnd() {
		if (m_end == null) {
			m_end	= new EndTypeswitch (this,
				m_type.lowestCommonAncestor().getBasicType());
		}
		return	m_end;
	}

	public VarReference getResultIndex() {
		return	m_resultIndex;
	}

	public VarReference getTestIndex() {
		return	m_testIndex;
	}

	protected void uninitialize(ByteCodeOutputStream output) {
		output.push(0);
		output.store(m_testIndex);
		output.push(-1);
		output.store(m_resultIndex);
	}

	public void handleSingleton() {
		m_employWrapper	= true;
	}

}
