package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * A physical step that can push a restriction onto a restrictable target during initialization.
 */
public interface Pushable extends PhysicalStep {
	/** pushes a reference to the restrictable target onto the stack */
	void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);
	/** allows build after instantiation */
	void setRestrict(Restrict parent);
	/** in cases where special pushdown should be allowed, mark state for extractor instruction */
	void markForPartialPushdown();
	/** in cases where special pushdown should be allowed, value returned directly from extract instruction */
	boolean isMarkedForPartialPushdown();
}
