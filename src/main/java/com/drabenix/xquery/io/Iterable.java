/*
 * Declares a contract for handing out a NodeIterator and switching iteration on or off, with
 * ClassInfo and MethodInfo descriptors of both methods and their signatures.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

public interface Iterable {
    public static final ClassInfo CLASS = new ClassInfo(Iterable.class);
    public static final MethodInfo USE_ITERATION =
        new MethodInfo(CLASS, "useIteration", boolean.class, void.class);
    public static final MethodInfo GET_ITERATOR =
        new MethodInfo(CLASS, "getIterator", NodeIterator.class);
    void useIteration(boolean use) throws TLException;
    public NodeIterator getIterator();
}
