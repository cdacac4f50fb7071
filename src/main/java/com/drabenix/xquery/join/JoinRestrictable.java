package com.drabenix.xquery.join;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.pushdown.JoinRestriction;

/**
 * A JoinRestrictable instance accepts join restrictions at its parameters.
 */
public interface JoinRestrictable {
    /**
     * Class descriptor used to build the JOIN_RESTRICT call in generated code.
     */
    ClassInfo CLASS = new ClassInfo(JoinRestrictable.class);

// +-----------------------+-----------------------------------------------

    //
    // Instance methods
    //

// +-----------------------+-----------------------------------------------

    /**
     * Specifies a restriction to be applied at a parameter.
     * @param parameter     The parameter position.
     * @param restriction   The restriction to apply at that parameter.
     */
    void joinRestrict(int parameter, JoinRestriction restriction)
                                                throws TLException;

// +-----------------------+-----------------------------------------------

    //
    // Static members
    //

// +-----------------------+-----------------------------------------------

    MethodInfo JOIN_RESTRICT = new MethodInfo(CLASS, "joinRestrict",
        new Class[] { int.class, JoinRestriction.class }, void.class);

}
