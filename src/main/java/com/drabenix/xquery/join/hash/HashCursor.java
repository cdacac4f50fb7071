package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * A cursor over a hash join index. RESET describes reset() for use by generated code.
 */
public interface HashCursor {
    /** The class descriptor for use in code generation. */
    public static final ClassInfo CLASS = new ClassInfo(HashCursor.class);

    /** Reset method descriptor for use in code generation. */
    public static final MethodInfo RESET = new MethodInfo(CLASS, "reset",
        new Class[] {}, void.class);

// +-------------------+-------------------------------------------------+---

    //
    // Instance methods
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Resets this cursor.
     * @throws TLException  If the cursor cannot be reset.
     */
    public abstract void reset() throws TLException;
}
