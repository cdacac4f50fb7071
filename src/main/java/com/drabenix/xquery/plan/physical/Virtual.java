package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Physical plan operation that can be targeted for virtual content.
 */
public interface Virtual extends Refinable
  {
/**
 * Indicates that no virtual target entry has been assigned
 */
  public static final int NO_TARGET = -1;

/**
 * Indicates the entry that is the target for resolving virtual operations.
 * @param virtualTarget        The entry in the output sequence that is
 *                             expecting virtual content.
 */
  public void target (final int virtualTarget);
  
/**
 * Writes the byte code that references this operation.
 *  
 * @param virtualIndex         The index of the entry as it appears in the
 *                             output sequence.
 * @param byteCodeOutputStream The object used to write byte code.
 * @param compilerCache        The cache used by the compiler subsystem.
 */ 
  public void reference (int virtualIndex, ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);
  }
