/*
 * Holds one target index, -1 until target sets it, which VirtualInputSequence reads through
 * getIndex to choose among its associated sequences; CLASS, CREATE and TARGET describe this class
 * and its create and target methods for the codegen package.
 */
package com.drabenix.xquery.io;

import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

public final class VirtualHierarchy {
    private int m_index = -1;

    public static final ClassInfo CLASS = new ClassInfo(VirtualHierarchy.class);

    public static final MethodInfo CREATE = new MethodInfo(CLASS, "create", VirtualHierarchy.class);

    public static final MethodInfo TARGET = new MethodInfo(CLASS, "target",
        Integer.TYPE, Void.TYPE);
    
    private VirtualHierarchy() {}
    
    public static VirtualHierarchy create() {
        return new VirtualHierarchy();
    }
    
    public final void target(final int index) {
        m_index = index;
    }
    
    final int getIndex() {
        return m_index;
    }
}
