package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Child side of a parent/child relation between refinable physical operators.
 */
public interface ChildReference extends Refinable {
	/**
	 * Incurs the dynamic cost of filtering used to enforce a static
	 * restriction in the case of navigation functions if statically safe
	 * to do so.
	 */
	public void defineDynamicRestrictions(CompilerCache compilerCache,
			ByteCodeOutputStream byteCodeOutputStream);

	/**
	 * Sets the parent operator that passEmpty requests are forwarded to.
	 */
	public void setParent(Refinable refinable);

	/**
	 * Request that the child relationship set a value to
	 * indicate whether or not the parent is empty.  To
	 * minimize this requirement for optimization reasons, the
	 * physical operator must communicate the request to
	 * the parent (so that it is not necessarily imposed upon
	 * all parent operators).  In addition, the parent may
	 * inform the child operator whether or not it passes
	 * the empty status of the child's parent as the empty
	 * status of the data input to the parent in order to
	 * avoid the added cost of requiring that the child
	 * operator be reset for each parent. To indicate such a
	 * capability, the parent should return 'true' from this
	 * method.
	 */
	public boolean passEmpty(boolean empty);

	/**
	 * Returns true if empty status of parent is required for the operation.
	 */
	public boolean needsParent();
}
