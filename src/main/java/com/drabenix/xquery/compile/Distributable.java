package com.drabenix.xquery.compile;

/**
 * To be implemented by the class which contains an Expression and a
 * State. The specific class knows how to distribute the state to
 * the expression.
 *
 */
public interface Distributable extends Sequence {

    /**
     * Returns a Distributable with the state distributed to its expression; the receiver may be
     * returned unchanged.
     */
    Distributable distribute();

    /**
     * Returns true if a "or" is used as a state.
     */
    boolean isOr();
}
