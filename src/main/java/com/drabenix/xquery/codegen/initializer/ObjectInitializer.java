/*
 * Emits bytecode that clears a reference field to null on both initialize and destroy, through one
 * shared instance.
 */
package com.drabenix.xquery.codegen.initializer;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;

public class ObjectInitializer implements FieldReference.Initializer
{

    private static final ObjectInitializer INSTANCE = new ObjectInitializer();

    protected ObjectInitializer()
    {
    }

    public int getStackUsage()
    {
        // A null reference fills one operand stack slot.
        return 1;
    }

    public void initialize(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        out.push(null);
        out.store(ref);
    }

    public void destroy(FieldReference ref, CompilerCache cache, ByteCodeOutputStream out)
    {
        // Writing null on destroy drops the field's reference to whatever object it held.
        out.push(null);
        out.store(ref);
    }

    public static ObjectInitializer getInstance()
    {
        return INSTANCE;
    }

}
