/*
 * Emits bytecode that sets an int field to 0 on both initialize and destroy, through one shared
 * instance.
 */
package com.drabenix.xquery.codegen.initializer;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;

public class IntInitializer implements FieldReference.Initializer
{

    private static final IntInitializer INSTANCE = new IntInitializer();

    protected IntInitializer()
    {
    }

    public int getStackUsage()
    {
        // push(0) leaves one int, a single stack slot, for store to consume.
        return 1;
    }

    public void initialize(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.push(0);
        out.store(ref);
    }

    public void destroy(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.push(0);
        out.store(ref);
    }

    public static IntInitializer getInstance()
    {
        return INSTANCE;
    }

}
