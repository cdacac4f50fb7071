/*
 * Emits bytecode that sets a double field to 0.0 on both initialize and destroy; getInstance
 * returns one shared instance.
 */
package com.drabenix.xquery.codegen.initializer;

import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;

public class DoubleInitializer implements FieldReference.Initializer
{

    private static final DoubleInitializer INSTANCE = new DoubleInitializer();

    protected DoubleInitializer()
    {
    }

    public int getStackUsage()
    {
        // Two slots, because the double pushed by DCONST_0 fills two JVM operand stack slots until
        // the store pops it.
        return 2;
    }

    public void initialize(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.write(ByteCode.DCONST_0);
        out.store(ref);
    }

    public void destroy(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.write(ByteCode.DCONST_0);
        out.store(ref);
    }

    public static DoubleInitializer getInstance()
    {
        return INSTANCE;
    }

}
