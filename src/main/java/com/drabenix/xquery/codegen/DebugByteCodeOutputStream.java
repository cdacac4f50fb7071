/*
 * Extends the bytecode stream with debug output. Casts are traced with their Java type before
 * delegating to the superclass. trace() pushes the current size() and invokes TRACE, which is the
 * static trace(int) below; it prints its argument and "|" to standard error.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.xquery.language.XQueryExpression;

public class DebugByteCodeOutputStream extends ByteCodeOutputStream {

    private static final ClassInfo CLASS = new ClassInfo(DebugByteCodeOutputStream.class); 

    /**
     * Describes the static trace(int) below, with an int argument and a void result.
     */
    private static final MethodInfo TRACE = new MethodInfo(CLASS, "trace", int.class, void.class); 

    public DebugByteCodeOutputStream(CompilerCache cache) { super(cache); }

    public DebugByteCodeOutputStream(CompilerCache cache, int initialSize) { super(cache, initialSize); }

    public void invokeXQueryCast(CharSequence javaType, boolean ignore) {
	if (javaType != null)
	    traceObject("xquery cast: ", javaType);
	// The boolean is not passed on, so the one-argument superclass version handles the cast.
	super.invokeXQueryCast(javaType);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.codegen.ByteCodeOutputStream#trace(XQueryExpression)
     */
    public void trace(XQueryExpression expr) {
	push(size());
	invoke(TRACE); 
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.codegen.ByteCodeOutputStream#checkCast(CharSequence, com.drabenix.xquery.codegen.ClassInfo)
     */
    public void checkCast(CharSequence javaType, ClassInfo ci) {
	if (javaType != null)
	    traceObject("cast to " + ci.fetchClass(), javaType);
	// The tracing above runs only when javaType is non-null, but the cast is emitted either way.
	checkCast(ci); 
    }

    public static void trace(int i) {
	System.err.print(i + "|");
    }
}
