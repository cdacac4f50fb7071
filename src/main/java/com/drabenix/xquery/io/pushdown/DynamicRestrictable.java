/*
 * Declares the run-time restriction calls an input can accept: restrictDynamic takes a conjunctive
 * condition set and a SimpleRestriction and returns an int, resetRestriction takes a conjunctive
 * set, and defineRestriction takes a data type, an operator and a TypedValue constant. Each static
 * descriptor pairs one of these methods with its parameter and return types.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Input that accepts restrictions defined at run time.
 *
 * -------------------------------------------------------------- */
public interface DynamicRestrictable {
    public static final ClassInfo CLASS = new ClassInfo(DynamicRestrictable.class);

    /**
     * Its parameter list, int then SimpleRestriction, and int return must stay in step with
     * restrictDynamic below.
     */
    public static final MethodInfo RESTRICT_DYNAMIC = new MethodInfo(CLASS, "restrictDynamic",
                                                                     new Class[]{
                                                                         int.class,
                                                                         SimpleRestriction.class}, int.class);
    /**
     * One int parameter and a void return, matching resetRestriction.
     */
    public static final MethodInfo RESET_RESTRICTION = new MethodInfo(CLASS, "resetRestriction", int.class, void.class);

    public static final MethodInfo DEFINE_RESTRICTION = new MethodInfo(CLASS, "defineRestriction", new Class[]{
        int.class,
        int.class,
        TypedValue.class}, void.class);

    int restrictDynamic(
        int conjunctiveConditionSet,
        SimpleRestriction include)
        throws TLException;

    void resetRestriction(
        int conjunctiveSetToResetWithTrue)
        throws TLException;

    void defineRestriction(
        int dataType,
        int operator,
        TypedValue constant)
        throws TLException;

}
