/*
 * Base for pushdown optimizations that pairs a restriction-type code, fixed at construction and
 * read back by getRestrictionType, with a partial-pushdown flag that starts false and, once set by
 * markForPartialPushdown, cannot be cleared.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.optimizer.Optimization;

public abstract class AbstractOptimization extends Optimization {

    protected final int m_type;
    protected boolean m_isMarkedForPartialPushdown;

    protected AbstractOptimization(final int type) {
        m_type = type;
    }

    public final void markForPartialPushdown() {
        m_isMarkedForPartialPushdown = true;
    }

    public final int getRestrictionType() {
        return m_type;
    }

    public final boolean isMarkedForPartialPushdown() {
        return m_isMarkedForPartialPushdown;
    }

}
