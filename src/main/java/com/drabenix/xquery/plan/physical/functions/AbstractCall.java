/*
 * Base for physical-plan nodes that call a function and keep its result in the local m_resultVar,
 * emitting bytecode that creates, starts, loads and resets that result. isSequenceReturn decides
 * whether the result is a sequence or a single value, and that choice drives isSingleton,
 * isRefinable, push, reference and getDisposition. Path steps over a sequence result either become
 * an Indirect wrapper or a LocalReference recorded in m_references. initialize must create the
 * result sequence and initialize those references before START is emitted, and resetProvider
 * rewinds the sequence before resetting each reference's children. Origins are collected lazily
 * from the arguments and cached in m_sources.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCall extends AbstractProvider implements Refinable {
	
	/**
	 * Target class and method name; only the three-argument constructor sets them, so the
	 * one-argument constructor leaves both null.
	 */
	protected Class<?> m_implementor;
	
	protected String m_implementation;
	
	protected Provider[] m_arguments;

	protected SequenceType m_returnType;

	/**
	 * Created lazily by indirect and direct and filled from getSelfAxisIndirect and directImpl;
	 * resetProvider casts the entries to AbstractReference and initializeLocalReferences casts
	 * them to LocalReference, so overrides of those factories must return compatible types.
	 */
	protected List<Provider> m_references;

	protected boolean m_isDirectComposition;
	
	/**
	 * Origin cache; null means addOrigins has not run yet, and once built it is reused, so
	 * arguments are only scanned on the first call.
	 */
	private List<Source> m_sources;
	
	/**
	 * None of the methods shown here assign this variable, yet push, reference, resetProvider and
	 * initialize all load it, so it must be set before code generation.
	 */
	protected VarReference m_resultVar;
	
	protected static final String FUNCTION = "function";
	
	protected AbstractCall(XQueryExpression analysisContext) {
		super(analysisContext);
	}
	
	protected AbstractCall(XQueryExpression analysisContext, Class<?> implementor, String implementation) {
		super(analysisContext);
		m_implementor = implementor;
		m_implementation = implementation;
		m_isDirectComposition = false;
	}
	
	public void resetProvider(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// Singleton results have nothing to rewind, and the sequence itself is reset before its
		// references' children.
		if (isResetRequired() && isSequenceReturn()) {
			byteCodeOutputStream.load(m_resultVar);
			byteCodeOutputStream.invoke(InputSequence.RESET);
			if (m_references != null)
				for(AbstractReference ref : (List<AbstractReference>)(List<?>)m_references)
					ref.resetChildren(cache, byteCodeOutputStream);
		}
	}
	
	public final boolean isRefinable() {
		return isSequenceReturn();
	}

	public final boolean isSingleton() {
		return !isSequenceReturn();
	}

	public void push(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		assert byteCodeOutputStream != null : "AbstractCall::push(): byteCodeOutputStream is null.";
		byteCodeOutputStream.load(m_resultVar);
		// Sequence results leave two values on the stack, the result and the status from
		// pushStatus, while singletons leave one.
		if (!isSingleton())
			pushStatus(cache, byteCodeOutputStream);
	}

	public final int getType() {
		return m_returnType.getItemType().getBasicType();
	}

	public char getDisposition() {
		// Returns 'x' for a singleton and 's' for a sequence result.
		return isSingleton() ? 'x' : 's';
	}

	public void addOrigins(List<Source> origins) {
		if (m_sources == null) {
			m_sources = new ArrayList<Source>();
			if (m_arguments != null)
				for(int i = 0; i < m_arguments.length; i++)
					m_arguments[i].addOrigins(m_sources);
		}
		// A null list is accepted, so getOrigin can call this only to fill the cache.
		if (origins != null)
			origins.addAll(m_sources);
	}

	public SequenceType getSequenceType() {
		return m_returnType;
	}

	public Source getOrigin() {
		// Example: with no arguments m_sources stays null and the call is its own origin; one
		// collected source is returned directly; two or more give MULTI_SOURCED.
		if (m_arguments.length > 0) {
			if (m_sources == null)
				addOrigins(null);
		}
		if (m_sources == null || m_sources.isEmpty())
			return this;
		else
			return m_sources.size() == 1? m_sources.get(0): MULTI_SOURCED;
	}

	public Provider indirect(XQueryExpression analysisContext, int axis, int nodeTest, boolean effectiveBoolean) {
		// Uses an Indirect wrapper when axis is 4 or 0, when the result is a singleton, or when
		// the result is not a node and axis is 1; otherwise, for example a node sequence with axis
		// 1, it records a self-axis reference so initialize and resetProvider handle it.
		if (axis == 4 || axis == 0 || 
			isSingleton() || 
			!m_returnType.isNode() && axis == 1)
			return new Indirect(analysisContext, this, effectiveBoolean);
		else {
			Provider ref = getSelfAxisIndirect(analysisContext, axis, nodeTest);
			if (m_references == null)
				m_references = new ArrayList<Provider>();
			m_references.add(ref);
			return ref;
		}
	}

	public final MetaReferenceSet getIncluded() {
		return INCLUDE_ALL;
	}

	public ChildReference direct(XQueryExpression analysisContext, int axis, int nodeTest, MetaReferenceSet included, int types) {
		assert isSequenceReturn() && m_returnType.isNode() : "AbstractCall::direct(): function does not return nodes!";
		ChildReference reference = directImpl(analysisContext, axis, nodeTest, included, types);
		if (m_references == null)
			m_references = new ArrayList<Provider>();
		m_references.add(reference);
		return reference;
	}

	public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache) {
		assert isSequenceReturn() : "AbstractCall::reference(): function does not return nodes!";
		byteCodeOutputStream.load(m_resultVar);
	}

	public boolean isSingleBinding() {
		// True only when the occurrence indicator equals -4.
		return m_returnType.getOccurrenceIndicator() == -4;
	}

	public void markAsDirectComposition() {
		assert !isSingleton() : "AbstractCall::markAsDirectComposition: Direct Composition is only used when the return type is a sequence.";
		m_isDirectComposition = true;
	}

	protected void initialize(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream,
							  int rootType) {
		// Create the result sequence.
		byteCodeOutputStream.load(m_resultVar);
		byteCodeOutputStream.dup();
		byteCodeOutputStream.push(getLexicalForm());
		byteCodeOutputStream.push(3);
		byteCodeOutputStream.push(rootType);
		byteCodeOutputStream.push(isResetRequired());
		byteCodeOutputStream.invoke(InputSequence.CREATE);
		includeMetaNodes(byteCodeOutputStream, null);
		// References, those indirect() tracks for non-node results too, must be in place before
		// START is invoked.
		if (m_references != null) {
			initializeLocalReferences(byteCodeOutputStream, cache);
		}
		// Iteration setup, when needed, comes after the references and immediately before START.
		if (isIterated())
			useIterable(cache, byteCodeOutputStream);
		byteCodeOutputStream.invoke(InputSequence.START);
	}

	protected boolean isSequenceReturn() {
		// A sequence when the indicator is -1 or -2, when the type is a node, or when the item
		// type is the generic item; any other atomic type counts as a singleton.
		int indicator = m_returnType.getOccurrenceIndicator();
		return indicator == -1
				|| indicator == -2
				|| m_returnType.isNode()
				|| m_returnType.getItemType() == Item.ITEM;
	}

	protected Provider getSelfAxisIndirect(XQueryExpression analysisContext, int axis, int nodeTest) {
		// Passes 7 and INCLUDE_ALL where directImpl passes the axis and inclusion set, and sets
		// the last flag to true where directImpl passes false.
		return new LocalReference(analysisContext, 7, INCLUDE_ALL, this, nodeTest, axis, true);
	}

	public boolean isChildReference() {
		return false;
	}

	protected ChildReference directImpl(XQueryExpression analysisContext, int axis, int nodeTest, MetaReferenceSet included, int types) {
		return new LocalReference(analysisContext, axis, included, this, types, nodeTest, false);
	}

	protected void pushStatus(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// By default the status is the constant true; subclasses may override it to emit a
		// computed status.
		byteCodeOutputStream.push(true);
	}

	protected final Class<?> getImplementor() {
		return m_implementor;
	}

	protected final String getImplementation() {
		return m_implementation;
	}

	protected final void initializeLocalReferences(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache) {
		// Emits each recorded reference's initialization in insertion order.
		if (m_references != null)
			for(LocalReference ref : (List<LocalReference>)(List<?>)m_references)
				ref.initialize(cache, byteCodeOutputStream);
	}

}
