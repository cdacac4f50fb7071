package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * The goal is to enable further navigation from the results of this step. To do so, we create a shallow copy of this provider but change its axis.
 */
public interface Refinable extends Provider {

	/**
	 * Shared constant set holding only the root; as a single instance it is seen by every user.
	 */
	static final MetaReferenceSet INCLUDE_ALL = new MetaReferenceSet().addRoot();

	public abstract ChildReference direct(XQueryExpression calledFrom, int axis, int inputMode, MetaReferenceSet included, int type);

	public abstract void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache);

	/**
	 * There is a single instance of this reference per binding of its parent.
	 * 
	 * @return true if the reference is a single binding reference of its parent
	 */
	public abstract boolean isSingleBinding();

	/**
	 * @return the axis used to get to the parent
	 */
	public abstract int getAxis();

	/**
	 * @return the included meta reference set
	 */
	public abstract MetaReferenceSet getIncluded();

	public abstract Refinable getParent();

	public abstract boolean isChildReference();

	/**
	 * Creates an indirect reference of this step.
	 * 
	 * @param calledFrom
	 *            expression creating the new reference
	 * 
	 * @return indirect reference of this step
	 */
	public abstract Refinable getIndirect(XQueryExpression calledFrom, int inputMode, int type, boolean isDirect);
}
