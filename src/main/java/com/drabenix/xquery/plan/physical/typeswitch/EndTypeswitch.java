/*
 * Acts as the provider for a whole typeswitch. Whatever clause ran leaves its output in two
 * locals, the current sequence and its status flag, which push loads. When the consumer re-enters
 * for the next item, a tableswitch on BeginTypeswitch's result index sends control back into the
 * chosen clause's provider, while single values that were wrapped and flagged just advance their
 * sequence. Reset, require and metadata requests are forwarded to every clause provider, and
 * VirtualReferences over them use a VirtualHierarchy local. setSteps must run before rendering or
 * any forwarding method, since these read m_providers.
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
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.io.VirtualHierarchy;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Virtual;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

import java.util.ArrayList;
import java.util.List;

public class EndTypeswitch extends AbstractProvider implements Virtual {

	protected BeginTypeswitch m_begin;

	protected VirtualReference m_virtualReference;

	private int m_type;

	private Provider[] m_providers;

	private ResetSwitch m_reset;

	private boolean m_isSingleton;

	private int m_singletonCount;

	private int m_target;

	private CompoundMetaReferenceSet m_included;

	protected VarReference m_currentVar;

	protected VarReference m_statusVar;

	protected VarReference m_singleFlag;

	private VarReference m_hierarchyVar;

	public EndTypeswitch (BeginTypeswitch begin, int type) {
		super (begin.getLexicalForm());
		m_begin	= begin;
		m_type	= type;
		// An entry point is needed only when some provider yields a sequence, and setSteps turns
		// it on in that case.
		m_setsEntryPoint	= false;
		m_hierarchyVar	= new VarReference(VirtualHierarchy.CLASS);
		// -1 makes reference load the combined current sequence rather than one provider's
		// reference.
		m_target	= -1;
	}

	public boolean isSingleton() {
		return	m_isSingleton;
	}

	public final void push(CompilerCache compilerCache, ByteCodeOutputStream output) {
		output.load(m_currentVar);
		output.load(m_statusVar);
	}

	public int getType() {
		return	m_type;
	}

	public void setup(CompilerCache cache) {
		// The null check lets initialize and the normal setup pass both call this while the locals
		// are allocated only once.
		if (m_currentVar == null) {
			super.setup(cache);

			m_currentVar = VarReference.create(InputSequence.CLASS, cache);
			m_statusVar	= VarReference.create(
				ClassInfo.PRIMITIVE_BOOLEAN, cache);
			m_singleFlag	= VarReference.create
				(ClassInfo.PRIMITIVE_BOOLEAN, cache);
			m_hierarchyVar.allocate(cache);
		}
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
		ByteCodeOutputStream output) {

		output.invoke(VirtualHierarchy.CREATE);
		output.store(m_hierarchyVar);
		return	output;
	}

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output) {
		compilerCache.addInitializer(this);

		// The last provider's output falls into this step, so its single-value case is handled
		// here just as TypeClause handles it for the other clauses.
		Provider lastProvider	= m_providers[m_providers.length - 1];
		if (!m_isSingleton && lastProvider.isSingleton()) {
			// wrap the single value in a sequence: swap, bind, dup, next
			output.load(m_begin.m_wrapper);
			output.write(ByteCode.SWAP);
			output.invoke(TypedValueSequence.BIND);
			output.write(ByteCode.DUP);
			output.invoke(InputSequence.NEXT);
			output.push(true);
			// The flag tells the re-entry path below to advance the wrapper sequence directly.
			output.store(m_singleFlag);
		}
		else if (!m_isSingleton) {
			output.push(false);
			output.store(m_singleFlag);
		}
		// Marks the last provider as the active one in the hierarchy, as NextType does for a
		// clause that matched.
		if (m_virtualReference != null) {
			output.load(m_hierarchyVar);
			output.push(m_providers.length - 1);
			output.invoke(VirtualHierarchy.TARGET);
		}

		// Every path passes through ResetSwitch, which saves the sequence and status into this
		// step's locals.
		output.write(ByteCode.GOTO);
		m_reset.takeControl(output);

		if (!m_isSingleton) {
			int branch = -2;
			this.setEntryPoint(output, compilerCache);
			// A wrapped single value skips the table and goes straight to advancing m_currentVar.
			output.load(m_singleFlag);
			output.write(ByteCode.IFNE);
			output.leap();
			// Cases go in order only to providers that are not singletons: -1 first, since no
			// match means the last provider ran, and then the others by position. With three such
			// providers the range is -1 to 1, mapping -1 to provider 2, 0 to provider 0 and 1 to
			// provider 1.
			int branchTable = CodeGenerator.tableSwitch
				(m_begin.getResultIndex(), -1, m_providers.length -
					m_singletonCount - 2, output);
			// Out-of-range values land at the same point as the single-value path.
			CodeGenerator.tableSwitchBackpatchDefault(branchTable,
				output.size(), output);
			if (!lastProvider.isSingleton())
				CodeGenerator.tableSwitchBackpatchCase(branchTable,
					++branch, lastProvider.getStartIndex(), output);
			for (int items=0; items<m_providers.length - 1; items++) {
				Provider provider	= m_providers[items];
				if (!provider.isSingleton())
					CodeGenerator.tableSwitchBackpatchCase(branchTable,
						++branch, provider.getStartIndex(), output);
			}
			// This leaves the current sequence and the result of its next call on the stack, the
			// same pair that push loads.
			output.land();
			output.load(m_currentVar);
			output.write(ByteCode.DUP);
			output.invoke(InputSequence.NEXT);
		}
		return output;
	}

	public void render(QNameTable nameTable, OutputSequence output, int depth) throws TLException {
		output.storeElement(0, Physical.NAMESPACE_PREFIX,
		nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "end-typeswitch"), depth, null, true);
	}

	public short getStackUsage() {
		return 1;
	}

	public short getStackNetUsage() {
		return 0;
	}

	public final boolean isRefinable() {
		return	true;
	}

	/**
	 * Clearing the begin step's indices first means the next value is tested again from the first
	 * clause.
	 */
	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream output) {
		m_begin.uninitialize(output);
		for (int i=0; i<m_providers.length; i++)
			m_providers[i].reset(compilerCache, output);
	}

	public void require(int requirement) {
		for (int i=0; i<m_providers.length; i++)
			m_providers[i].require(requirement);
	}

	public MetaReferenceSet getIncluded() {
		if (m_included == null) {
			// Slot i holds provider i's set, and a provider that is not refinable contributes
			// INCLUDE_ALL.
			m_included	= new CompoundMetaReferenceSet (
				m_providers.length);
			for (int i=0; i<m_providers.length; i++) {
				Provider provider	= m_providers[i];
				MetaReferenceSet set;
				if (provider.isRefinable())
					set	= ((Refinable)provider).getIncluded();
				else
					set	= Refinable.INCLUDE_ALL;
				m_included.associate(i, set);
			}
		}
		return	m_included;
	}

	public ChildReference direct(XQueryExpression  source,
		int sourceModeId, int sourceType, MetaReferenceSet metas,
		int descendantType) {

		// metas must be a compound set laid out like getIncluded's, slot i for provider i. Every
		// provider is cast to Refinable, so one that is not refinable throws here.
		assert metas instanceof CompoundMetaReferenceSet;
		List providers	= new ArrayList ();
		CompoundMetaReferenceSet compound	=
			(CompoundMetaReferenceSet)metas;
		for (int i=0; i<m_providers.length; i++)
			providers.add(((Refinable)m_providers[i]).direct(source,
				sourceModeId, sourceType,
				compound.getReferenceSet(i), descendantType));

		VirtualReference virtualReference	= new VirtualReference (source, this,
			m_hierarchyVar, this, providers, sourceType, sourceModeId, descendantType,
			false, false);

		// References are chained onto the first one created, and this method returns that head,
		// while getIndirect returns the new reference.
		if (m_virtualReference == null)
			m_virtualReference	= virtualReference;
		else
			m_virtualReference.setNextRef(virtualReference);
		return	m_virtualReference;
	}

	public Refinable getIndirect (XQueryExpression  source,
		int sourceModeId, int descentantType, boolean isOptional) {

		int type	= -1;
		List providers	= new ArrayList ();
		// The pre-increment makes type run from 0 to length - 1, one indirect reference per
		// provider.
		while (type < m_providers.length - 1)
			providers.add(((Refinable)m_providers[++type]).getIndirect(source,
				sourceModeId, descentantType, isOptional));

		VirtualReference virtualReference	= new VirtualReference (source, this,
			m_hierarchyVar, this, providers, sourceModeId,
			7, descentantType, true, isOptional);

		if (m_virtualReference == null)
			m_virtualReference	= virtualReference;
		else
			m_virtualReference.setNextRef(virtualReference);
		return	virtualReference;
	}

	public void reference(ByteCodeOutputStream output, CompilerCache compilerCache) {
		// With no target, the combined current sequence is loaded.
		if (m_target == -1)
			output.load(m_currentVar);
		else
			reference(m_target, output, compilerCache);
	}

	public boolean isSingleBinding() {
		return	true;
	}

	public boolean isChildReference() {
		return	false;
	}

	public void target (int provider) {
		m_target	= provider;
	}

	public void reference (int providerIndex, ByteCodeOutputStream output, CompilerCache compilerCache) {
		// A provider that is not refinable has no reference to load, so the empty sequence
		// instance is pushed instead.
		Provider provider	= m_providers[providerIndex];
		if (provider.isRefinable())
			((Refinable)provider).reference(output, compilerCache);
		else
			output.invoke(EmptySequence.GET_INSTANCE);
	}

	public void setSteps(Provider[] providers, ResetSwitch reset,
		int singletonCount) {

		m_providers		= providers;
		// For example, three providers with singletonCount 3 give only single values, so no entry
		// point and no re-entry table are emitted.
		m_isSingleton	= singletonCount == m_providers.length;
		m_singletonCount= singletonCount;
		m_reset			= reset;
		if (!m_isSingleton)
			m_setsEntryPoint	= true;
		// ResetSwitch and TypeClause read this flag to skip saving the sequence locals and writing
		// the single flag.
		m_reset.m_allSingleton	= m_isSingleton;
	}

	protected void initialize(CompilerCache compilerCache,
		ByteCodeOutputStream output) {

		// setup is guarded, so calling it here makes sure the locals exist before they are stored,
		// without allocating them twice.
		setup(compilerCache);
		output.push(null);
		output.store(m_currentVar);
		output.push(false);
		output.store(m_statusVar);
		output.push(false);
		output.store(m_singleFlag);
	}
	
}
