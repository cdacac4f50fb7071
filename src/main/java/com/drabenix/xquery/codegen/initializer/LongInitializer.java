/*
 * Emits bytecode that sets a long field to 0L on both initialize and destroy, through one shared
 * instance.
 */
package com.drabenix.xquery.codegen.initializer;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;

public class LongInitializer implements FieldReference.Initializer
{

    private static final LongInitializer INSTANCE = new LongInitializer();

    protected LongInitializer()
    {
    }

    public int getStackUsage()
    {
        // Two slots, since a long fills two JVM operand stack slots until the store pops it.
        return 2;
    }

    public void initialize(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.push(0L);
        out.store(ref);
    }

    public void destroy(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.push(0L);
        out.store(ref);
    }

    public static LongInitializer getInstance()
    {
        return INSTANCE;
    }

}
