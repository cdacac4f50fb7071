/*
 * Declares the code-generation hooks of a join: pushing the ancestor hash join, then emitting
 * setup, body, preamble and cleanup code.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public interface JoinAlgorithm
{
	/**
	 * 	Push the ancestor hash join onto the runtime
	 * 	stack.
	 */
	public void pushHashJoin(ByteCodeOutputStream codeOutput);
	/**
	 * ForHashAlgorithm creates its instantiation flag variable here and asserts it in the
	 * standalone preamble, so this call must come before joinPreamble.
	 */
	public ByteCodeOutputStream joinRender(CompilerCache cache, ByteCodeOutputStream output);	
	public ByteCodeOutputStream joinPreamble(CompilerCache cache, ByteCodeOutputStream output);
	public void joinCleanup(CompilerCache cache, ByteCodeOutputStream output);
	public void joinSetup(CompilerCache cache);
}
