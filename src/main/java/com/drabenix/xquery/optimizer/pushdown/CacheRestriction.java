/*
 * Layers a restriction over a cached provider during the second optimization pass, and drops the
 * rewrite when the cache's originator was removed, the restriction has left the plan, or its
 * profile is a self-join. isValid writes that verdict into the inherited m_isInvalidated field.
 * isProhibitive and optimize only read that field, so isValid has to run before them for their
 * answers to be current.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.Cached;

public class CacheRestriction extends Optimization {

    private final Cached m_cached
    ;

    private final Restrict m_restriction
    ;

    public CacheRestriction(final Cached cached, 
                            final Restrict restriction) {
        assert cached != null 
                : "CacheRestriction(): cached is null."
        ;
        assert restriction != null 
                : "CacheRestriction(): restriction is null."
        ;
        m_cached = cached;
        m_restriction = restriction;
    }

    public LogicalStep getLogicalStep() {
        return m_restriction;
    }

    public boolean isValid() {
        boolean isValid
        ;

        isValid = super.isValid();
        if (isValid) {
            // Recomputed only when the base check passes; otherwise the field keeps whatever value
            // it already had.
            m_isInvalidated 
                    = m_cached.getOriginator().wasRemoved() ||
            !m_restriction.isIncludedInPlan() ||
            m_restriction.getProfile().isSelfJoin()
            ;
            isValid = !m_isInvalidated;
        }

        return isValid;
    }

    public boolean isSecondPass() {
        return true;
    }

    /**
     * A shallow originator makes the rewrite non-prohibitive even while it is still valid.
     */
    public final boolean isProhibitive() {
        return !m_isInvalidated && 
                !m_cached.getOriginator().isShallow()
                ;
    }

    public final LogicalStep optimize(final ExecutionPlan plan, 
                                      final LogicalStep continuation) {
        CacheProvider originator
        ;
        LogicalStep retval
        ;
        PlanStep tailStep
        ;

        originator = m_cached.getOriginator();

        // A null return signals that the restriction was taken into the cache; an invalidated
        // rewrite hands the continuation back untouched.
        if (!m_isInvalidated) {
            plan.localize(m_restriction, m_cached, originator, true);
            m_cached.layerOver(m_restriction);
            // Walks forward from the restriction to the end of the chain and calls notifyAdded on
            // each following step once the cache has been layered over the restriction.
            tailStep = m_restriction.next();
            while (tailStep != null) {
                tailStep.notifyAdded();
                tailStep = tailStep.next();
            }

            retval = null;
        }
        else {
            retval = continuation;
        }

        return retval;
    }

    public void record(final OptimizationRecord record, 
                       final boolean isProhibitive)
            throws TLException {
        // Reports under category 8 only. The isProhibitive argument from the caller, not this
        // object's own method, decides between an applied entry and a blocked one, and a blocked
        // entry always carries the removed-originator reason.
        if (record.isOfInterest(8)) {
            if (!isProhibitive) {
                record.onOptimization(
                    "cache-restriction", 
                    m_restriction.getLexical(), 
                    8,
                    m_restriction
                );
            }
            else {
                record.onBlockedOptimization(
                    "cache-restriction", 
                    m_restriction.getLexical(), 
                    8,
                    m_restriction,
                    "Originating cache removed by prior optimization."
                );
            }
        }
    }

    /**
     * Prefixed with "Skipped" once the originator was removed, and with "Cache:" otherwise.
     */
    public String toString() {
        return  (m_cached.getOriginator().wasRemoved()
                    ? "Skipped " 
                    : "Cache: ") + m_restriction.toString()
                ;
    }

}
