/*
 * Declares the pushed-down restrictions an input accepts: distinct, exists and empty with an
 * ExistentialRestriction, and three restrict overloads for simple, property and binary
 * restrictions, each taking a conjunctive condition set first. Each static descriptor names one
 * method with its parameter and return types.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Input that accepts pushed down restrictions.
 *
 * -------------------------------------------------------------- */
public interface Restrictable {
    public static final ClassInfo CLASS = new ClassInfo(Restrictable.class);
    public static final MethodInfo DISTINCT = new MethodInfo(CLASS, "distinct", void.class);

    public static final MethodInfo EMPTY = new MethodInfo(CLASS, "empty", new Class[]{
        int.class,
        ExistentialRestriction.class}, void.class);

    public static final MethodInfo EXISTS = new MethodInfo(CLASS, "exists", new Class[]{
        int.class,
        ExistentialRestriction.class}, void.class);

    public static final MethodInfo RESTRICT_SIMPLE = new MethodInfo(CLASS, "restrict", new Class[]{
        int.class,
        SimpleRestriction.class}, void.class);

    /**
     * The three restrict descriptors share one name, so only their second parameter class tells
     * the overloads apart; a changed overload signature needs its descriptor changed too.
     */
    public static final MethodInfo RESTRICT_PROPERTY = new MethodInfo(CLASS, "restrict", new Class[]{
        int.class,
        PropertyRestriction.class}, void.class);

    public static final MethodInfo RESTRICT_BINARY = new MethodInfo(CLASS, "restrict", new Class[]{
        int.class,
        BinaryRestriction.class}, void.class);

    void distinct()
        throws TLException;

    void exists(
        int conjunctiveConditionSet,
        ExistentialRestriction include)
        throws TLException;

    void empty(
        int conjunctiveConditionSet,
        ExistentialRestriction exclude)
        throws TLException;

    void restrict(
        int conjunctiveConditionSet,
        SimpleRestriction include)
        throws TLException;

    /**
     * PropertyRestriction extends SimpleRestriction, so an argument typed as PropertyRestriction
     * selects this overload rather than the SimpleRestriction one.
     */
    void restrict(
        int conjunctiveConditionSet,
        PropertyRestriction include)
        throws TLException;

    void restrict(
        int conjunctiveConditionSet,
        BinaryRestriction include)
        throws TLException;

}
