/*
 * Loop position counter for a plan step. Calling saveLast makes it record the last position,
 * pushLast loads that recorded value, and reset emits code that restores the counter's starting
 * values.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;

public interface Counter
    extends PhysicalStep
{
    public void saveLast();
    public void reset(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream);
    /**
     * ConcreteCounter ignores the argument and follows its next counters to the last one.
     */
    public Counter getLastCounter(Provider tail);
    public Provider getBase();
    public boolean isLastSaved();
    
    // Load the saved last count variable and return its VarReference.
    
    public VarReference pushLast
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        );
}
