/*
 * Wraps a refinable root step with an argument provider and a block of plan steps to install, and
 * generates the control flow that ties them together. preamble clears a boolean status variable.
 * render saves the incoming flag in that variable and branches: on false it resets the argument
 * and yields an empty sequence with false. On true it runs the installed steps, and if they yield
 * false it resets the root and hands control back to the argument. The Cached methods assert
 * isCached and forward to the root, which must then implement Cached.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanSteps;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

public class Root extends AbstractRefinable implements Cached {

	private Provider m_argument;

	private PlanSteps m_toBeInstalled;

	private Refinable m_root;

	private VarReference m_statusVar;

	/**
	 * Requires ITERATION from the root at construction, and takes the root's lexical form as its
	 * own.
	 */
	public Root(Provider provider, PlanSteps toBeInstalled, Refinable root) {
		super(root.getLexicalForm());
		m_argument = provider;
		m_toBeInstalled = toBeInstalled;
		m_root = root;
		m_root.require(Provider.ITERATION);
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		int index = 0;
		outputSequence.storeElement(index, Physical.NAMESPACE_PREFIX, nameTable.get("http://www.provider.example/xquery/physical-plan", "root"), depth, null, false);
		m_root.render(nameTable, outputSequence, depth + 1);
	}

	public short getStackUsage() {
		return 0;
	}

	public short getStackNetUsage() {
		return 0;
	}

	public void setup(CompilerCache compilerCache) {
		super.setup(compilerCache);
		// The status variable is created here, so setup must run before preamble, render and push,
		// all of which use it.
		m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
		m_root.setup(compilerCache);
	}

	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		byteCodeOutputStream.push(false);
		byteCodeOutputStream.store(m_statusVar);
		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Swap then pop removes the second value from the top and keeps the top one, which is the
		// status flag used below.
		byteCodeOutputStream.swap();
		byteCodeOutputStream.pop();

		byteCodeOutputStream.dup();

		// One copy of the flag is saved for push, and the other is consumed by the branch. A zero
		// (false) flag jumps to terminate.
		byteCodeOutputStream.store(m_statusVar);
		int terminate = byteCodeOutputStream.ifEqualToZero();

		m_toBeInstalled.render(compilerCache, byteCodeOutputStream);

		// The flag left by the installed steps is duplicated so that a true flag jumps to end with
		// the value and flag still on the stack.
		byteCodeOutputStream.dup();

		int end = byteCodeOutputStream.ifNotEqualToZero();

		m_root.reset(compilerCache, byteCodeOutputStream);
		// On a false result, the root is reset, the two values the installed steps left are
		// dropped, and control returns to the argument provider.
		byteCodeOutputStream.pop2();
		byteCodeOutputStream.takeControl(m_argument);

		byteCodeOutputStream.land(terminate);

		m_argument.reset(compilerCache, byteCodeOutputStream);

		// End of sequence
		byteCodeOutputStream.invoke(EmptySequence.GET_INSTANCE);
		// Pushing the empty sequence and false here leaves the same value and flag pair at end as
		// the path that jumps from the installed steps.
		byteCodeOutputStream.push(false);

		byteCodeOutputStream.land(end);

		return byteCodeOutputStream;
	}

	public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		m_root.cleanUp(compilerCache, byteCodeOutputStream);
	}

	public void takeControl(ByteCodeOutputStream byteCodeOutputStream) {
		m_root.takeControl(byteCodeOutputStream);
	}

	public boolean isCached() {
		return m_root.isCached();
	}

	public boolean isSingleton() {
		return false;
	}

	public void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		m_root.push(compilerCache, byteCodeOutputStream);
		// Replaces the top value the root pushed with the saved status flag.
		byteCodeOutputStream.pop();
		byteCodeOutputStream.load(m_statusVar);
	}

	public final int getType() {
		return m_root.getType();
	}

	public void restart(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		m_root.restart(compilerCache, byteCodeOutputStream);
	}

	public Provider indirect(XQueryExpression calledFrom, int axis, int type, boolean isDirect) {
		// Axis and type are ignored; the indirect provider wraps this Root.
		return new Indirect(calledFrom, this, isDirect);
	}

	public void require(int requirement) {
		m_root.require(requirement);
	}

	public boolean isDependent() {
		return true;
	}

	public Provider getBase() {
		return m_root.getBase();
	}

	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// The argument is reset before the root.
		m_argument.reset(compilerCache, byteCodeOutputStream);
		m_root.reset(compilerCache, byteCodeOutputStream);
	}

	public ChildReference direct(XQueryExpression calledFrom, int axis, int inputMode, MetaReferenceSet included, int type) {
		ChildReference reference = m_root.direct(calledFrom, axis, inputMode, included, type);
		// The child is built by the root but reparented to this Root.
		reference.setParent(this);
		return reference;
	}

	public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache) {
		m_root.reference(byteCodeOutputStream, cache);
	}

	public int getAxis() {
		return m_root.getAxis();
	}

	public final MetaReferenceSet getIncluded() {
		return m_root.getIncluded();
	}

	public final Refinable getParent() {
		return m_root;
	}

	public final boolean isChildReference() {
		return false;
	}

	public CacheProvider getOriginator() {
		assert isCached();
		return ((Cached) m_root).getOriginator();
	}

	public Provider getCached(boolean asDependency, Provider requester) {
		assert isCached();
		if (asDependency) {
			// As a dependency, both the argument and the root are swapped for their cached forms,
			// so m_argument must also implement Cached. The same Root is returned either way.
			m_argument = ((Cached) m_argument).getCached(true, null);
			m_root = (Refinable) ((Cached) m_root).getCached(true, null);
		}
		return this;
	}

	public int getIndex(boolean isUnique) {
		assert isCached();
		return ((Cached) m_root).getIndex(isUnique);
	}

	public void resetChildren(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
		assert isCached();
		((Cached) m_root).resetChildren(byteCodeOutputStream, compilerCache);
	}

	public boolean isTransient() {
		assert isCached();
		return ((Cached) m_root).isTransient();
	}

	public void virtualSequence(CacheReference except, ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache) {
		assert isCached();
		((Cached) m_root).virtualSequence(except, byteCodeOutputStream, cache);
	}

	public boolean layerOver(Restrict restrict) {
		assert isCached();
		return ((Cached) m_root).layerOver(restrict);
	}

	public void unreference(CacheReference cacheReference) {
		assert isCached();
		((Cached) m_root).unreference(cacheReference);
	}

	public boolean isLet() {
		assert isCached();
		return ((Cached) m_root).isLet();
	}

	public Cached checkExisting(boolean axisOnly, MetaReferenceSet exclude, int axis) {
		assert isCached();
		return ((Cached) m_root).checkExisting(axisOnly, exclude, axis);
	}

	public boolean isRemoved() {
		assert isCached();
		return ((Cached) m_root).isRemoved();
	}

}
