/*
 * Describes a module that holds functions and variables under a target namespace, found by name or
 * listed as collections. It can iterate its nested modules, with or without a Filter, and it
 * checks access rights against a QueryRuntime. Type records where the module comes from, and CLASS
 * gives code generation a handle on the interface.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Filter;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.functions.FunctionDescriptor;

import java.util.Collection;
import java.util.Iterator;

public interface XQueryModule
{
    /**
     * The three kinds split modules into user-defined, transient and built-in.
     */
    public enum Type
    {
        USER_DEFINED_MODULE_TYPE,
        TRANSIENT_MODULE_TYPE,
        BUILT_IN_MODULE_TYPE
    }

    /**
     * Like XQueryFeatures.CLASS, this gives generated code a handle on the interface type.
     */
    public static final ClassInfo CLASS = new ClassInfo(XQueryModule.class);
    public abstract CharArrayReference getTargetNamespace();
    public abstract CharArrayReference getDescription() throws TLException;
    public abstract FunctionDescriptor getFunction(CharArrayReference name) throws TLException;
    public abstract Variable getVariable(CharArrayReference name) throws TLException;
    public abstract Collection<FunctionDescriptor> getFunctions() throws TLException;
    public abstract Collection<Variable> getVariables() throws TLException;
    public abstract Iterator<XQueryModule> getModules(Filter<XQueryModule> filter) throws TLException;
    public abstract Iterator<XQueryModule> getModules() throws TLException;
    /**
     * This returns nothing, so a denial can only show up as a TLException.
     */
    public abstract void verifyAccessRights(QueryRuntime runtime) throws TLException;
    public abstract boolean isVisible() throws TLException;
    public abstract Type getTypeOfModule();
}
