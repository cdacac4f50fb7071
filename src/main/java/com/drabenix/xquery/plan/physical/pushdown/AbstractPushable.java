/*
 * Base for pushdown steps that emit code attaching a restriction object to a restrictable target.
 * preamble takes one of two paths. A single restriction goes through the subclass preambleImpl. A
 * multiple Restrict builds one restriction object with buildPushObject, and applyAll then hands it
 * to the target once per group member through doPush. Subclasses supply the target with reference,
 * the object with buildPushObject and the call with doPush. setRestrict must run before preamble
 * for the grouped path to be chosen, and markForPartialPushdown must run before the object is
 * built so the flag reaches its constructor.
 */
package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;

public abstract class AbstractPushable extends AbstractPhysicalStep implements Pushable {
	///////////////////////////////////////////////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////////////////////////////////////////////
	protected Restrict m_restrict;
	/**
	 * Set by markForPartialPushdown; the shown subclasses pass it as the last constructor argument
	 * of the restriction object.
	 */
	protected boolean m_isMarkedForPartialPushdown;
	///////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////////////////////
	public AbstractPushable(XQueryExpression loc) {
		super(loc);
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// AbstractPhysicalStep
	///////////////////////////////////////////////////////////////////////////////////////////
	/** generate preamble once for every multipushdown/multirestrict group */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// A null restrict, or one that is not multiple, takes the single-target path.
		if (m_restrict!=null && m_restrict.isMultiple()) {
			// build the restriction object first, shared by all group members
			this.buildPushObject(compilerCache, byteCodeOutputStream);
			// run preamble for each multi-source
			applyAll(byteCodeOutputStream, compilerCache, compilerCache.getConstantPool());
			// The shared restriction object was popped at the end of applyAll, so nothing built
			// here is left on the stack.
			return byteCodeOutputStream;
		} else {
			// run normal preamble
			return preambleImpl(compilerCache, byteCodeOutputStream);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// AbstractPushable
	///////////////////////////////////////////////////////////////////////////////////////////
	/** use local preamble so that expandables can call without recursion */
	protected abstract ByteCodeOutputStream preambleImpl(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);
	
	/** must be overriden to initialie restrictable to reference */
	protected abstract void buildPushObject(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);
	
	/** performs the multipushdown/restrict initializiation */
	protected void applyAll(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache, ConstantPool constantPool) {
		// Walks the group's set bits; next() returns -1 once none remain.
		final BitVector.Iterator iterator = m_restrict.groupIterator();
		for (int groupRestriction=iterator.next(); groupRestriction!=-1; groupRestriction = iterator.next()) {
	    // Per member the stack goes [obj] to [obj, obj], then [obj, obj, target], [obj, target,
	    // obj], [obj, target, obj, g] and [obj, target, g, obj]. doPush therefore gets target,
	    // group index and object in the same order preambleImpl passes target, condition set and
	    // object. The bottom obj stays for the next member.
	    byteCodeOutputStream.write(ByteCode.DUP);
	    reference(byteCodeOutputStream, compilerCache);
	    byteCodeOutputStream.write(ByteCode.SWAP);
	    byteCodeOutputStream.push(groupRestriction);
	    byteCodeOutputStream.write(ByteCode.SWAP);
	    doPush(byteCodeOutputStream);
		}
    // Discards the copy kept under the loop; this also runs for an empty group, balancing the
    // object that buildPushObject left.
    byteCodeOutputStream.write(ByteCode.POP);
	}
	
	public final void markForPartialPushdown() {
		m_isMarkedForPartialPushdown = true;
	}
	
	public final boolean isMarkedForPartialPushdown() {
		return m_isMarkedForPartialPushdown;
	}
	
	/** calls the specific push method on the correct restrict type */
	protected abstract void doPush(ByteCodeOutputStream byteCodeOutputStream);
	
	public void setRestrict(Restrict restrict) {
		m_restrict = restrict;
	}
}
