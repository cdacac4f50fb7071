package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.operator.Operator;

/**
 * A restriction that can be pushed down to an input.
 *
 * -------------------------------------------------------------- */
public interface Restriction {
    /*
     * Retrieves the lexical form of the full expression.
     */
    String getLexical();

    /*
     * Retrieves the general versus value flag.
     */
    boolean isGeneral();

    /*
     * Retrieves the global condition set ID.
     */
    int getGlobalConditionSet();

    /*
     * Retrieves the data type ID.
     */
    int getDataType();

    /*
     * Retrieves the simple operator.
     */
    Operator getOperator();

    /*
     * Retrieves the partial pushdown mark.
     */
    boolean isMarkedForPartialPushdown();
}
