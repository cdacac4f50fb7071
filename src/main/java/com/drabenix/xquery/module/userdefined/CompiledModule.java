/*
 * Interface through which callers reach a module's generated code: list writes to an output
 * sequence using a query runtime, and the backing-instance accessor is also described as metadata
 * for code generation.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Provides access to the generated code that backs a module.
 */
public interface CompiledModule {
    ClassInfo CLASS = new ClassInfo(CompiledModule.class);
    /**
     * The method name string must stay identical to the accessor declared below, or this metadata
     * no longer matches it.
     */
    MethodInfo GET_INSTANCE_OF_BACKING_CLASS = new MethodInfo(CLASS, "getInstanceOfBackingGeneratedClass", Object.class);

    void list(QueryRuntime runtime, OutputSequence output) throws TLException;
    Object getInstanceOfBackingGeneratedClass() throws TLException;
}
