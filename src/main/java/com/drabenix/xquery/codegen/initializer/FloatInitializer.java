/*
 * Emits bytecode that sets a float field to 0.0f on both initialize and destroy; getInstance
 * returns one shared instance.
 */
package com.drabenix.xquery.codegen.initializer;

import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;

public class FloatInitializer implements FieldReference.Initializer
{

    private static final FloatInitializer INSTANCE = new FloatInitializer();

    protected FloatInitializer()
    {
    }

    public int getStackUsage()
    {
        // FCONST_0 pushes one float, which fills a single operand stack slot until the store pops
        // it.
        return 1;
    }

    public void initialize(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.write(ByteCode.FCONST_0);
        out.store(ref);
    }

    public void destroy(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        // Destroy repeats the initialize sequence, so a released field reads zero again.
        out.write(ByteCode.FCONST_0);
        out.store(ref);
    }

    public static FloatInitializer getInstance()
    {
        return INSTANCE;
    }

}
