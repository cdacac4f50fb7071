/*
 * Collects the expressions of an attribute value and records, by position, each one added through
 * addExpression.
 */
package com.drabenix.xquery.compile.constructor;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceExpression;

public class DirectAttributeValue extends SequenceExpression {

    private final BitVector m_topLevel = new BitVector();

    public void addExpression(Sequence sequence) {
        // The index marked is the count before adding, which is the position the new expression
        // will take.
        m_topLevel.set(this.getCount());
        super.addExpression(sequence);
    }

    public final boolean isTopLevel(int index) {
        return m_topLevel.test(index);
    }
}
