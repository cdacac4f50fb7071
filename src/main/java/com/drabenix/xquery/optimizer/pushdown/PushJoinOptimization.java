/*
 * Pushes a join between an outer child reference and an inner cache reference down to the document
 * loads. optimize joins the inner load to the outer one and builds a JoinRestriction that carries
 * over any partial-pushdown mark. It then drops or moves the caches that fed both sides unless
 * their joins were pushed elsewhere. Finally it delegates to that restriction's optimize with the
 * same plan and continuation.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

public class PushJoinOptimization extends AbstractOptimization {

    private CacheReference m_innerProvider;
    private ChildReference m_outerProvider;
    private Restrict m_restriction;
    private Refinable m_right, m_left, m_context;
    private Compare m_compare;
    private boolean m_reversed;
    private final PushdownState m_pushdownState;
    private final PushdownGroup m_pushdownGroup;

    public PushJoinOptimization(final PushdownState pushdownState,
                                final PushdownGroup pushdownGroup,
                                final Restrict restriction,
                                final Refinable context,
                                final ChildReference outerProvider,
                                final CacheReference innerProvider,
                                final Compare compare,
                                final boolean reversed) {
        super(6);

        m_pushdownState = pushdownState;
        m_pushdownGroup = pushdownGroup;

        m_innerProvider = innerProvider;
        m_outerProvider = outerProvider;
        m_restriction = restriction;
        // The outer side is always the left operand and the inner side the right, whatever the
        // reversed flag says; the flag is only passed on to the JoinRestriction.
        m_left = m_outerProvider;
        m_right = m_innerProvider;
        m_context = context;
        m_compare = compare;
        m_reversed = reversed;

        // The optimization is invalid from the start when the outer provider is its own base, and
        // isProhibitive then reports false.
        m_isInvalidated = m_left.getBase() == m_left;
    }

    //
    // PUBLIC API.
    //

    public LogicalStep getLogicalStep() {
        return m_restriction;
    }

    public boolean isProhibitive() {
        return !m_isInvalidated;
    }

    public LogicalStep optimize(final ExecutionPlan plan,
                                final LogicalStep continuation) {
        CacheJoin cacheJoin;
        JoinRestriction restrict;
        LoadDocument inner;
        LoadDocument outer;

                // Join the inner document load with the outer one.

        inner = findLoad(m_innerProvider);
        outer = findLoad(m_outerProvider);

        inner.doJoin(outer);
        outer.doJoin(null);

        restrict
        = new JoinRestriction(
            m_pushdownGroup,
            m_restriction,
            m_context,
            m_left,
            m_right,
            m_compare,
            m_reversed
          );

        if (isMarkedForPartialPushdown())
            restrict.markForPartialPushdown();

                // Remove the provided caches of the two sides
                // (unless originating from caches pushed themselves
                // elsewhere).

        cacheJoin = (CacheJoin)m_innerProvider.getOriginator();
        // Skipped when the inner cache's join was already pushed. Otherwise, if the outer load's
        // actual step is itself a cache, the join is cached into it; if not, the join's cache is
        // removed from the plan.
        if (!cacheJoin.wasPushed()) {
            if (outer.getActual().isCached())
                ((CacheProvider)outer.getActual()).cache(cacheJoin, plan);
            else
                cacheJoin.removeCache(plan);
        }

        // A cached outer provider also has its originating join's cache removed, again only when
        // that join was not pushed.
        if (m_outerProvider.isCached()) {
            cacheJoin
            = (CacheJoin)((Cached)m_outerProvider).getOriginator();
            if (!cacheJoin.wasPushed())
                cacheJoin.removeCache(plan);
        }

        // The continuation returned is whatever the new JoinRestriction's optimize gives back, so
        // the plan changes above are already in place when it runs.
        return restrict.optimize(plan, continuation);
    }

    public void record(final OptimizationRecord record, 
                       final boolean isProhibitive)
            throws TLException {
        // Interest in either category 1 or 2 triggers a report, which is filed under category 3.
        if (record.isOfInterest(1) ||
                record.isOfInterest(2)) {
            if (!isProhibitive)
                record.onOptimization(
                    "push-join", 
                    m_restriction.getLexical(), 
                    3,
                    m_restriction
               );
            else
                record.onBlockedOptimization(
                    "push-join", 
                    m_restriction.getLexical(), 
                    3,
                    m_restriction,
                    "Push join disabled when multiple path predicates are present."
               );
        }
    }

    public Provider getInnerProvider() {
        return m_innerProvider;
    }

    public Provider getOuterProvider() {
        return m_outerProvider;
    }

    public final Provider getContext() {
        return m_context;
    }

    public final boolean withinMultipleConditionSets() {
        return !m_restriction.getGroup().isAlone();
    }

    public String toString() {
        // Falls back to the base class text when no comparison was supplied.
        return m_compare != null
            ? ("Pushed "
               + m_compare.getLexicalForm().toString())
            : super.toString()
        ;
    }

    //
    // PRIVATE API.
    //

    private LoadDocument findLoad(final Provider provider) {
        LoadDocument load;
        Provider source;

        // Resolves the document load behind a provider's origin. A cached origin yields what its
        // cache resolves to, an uncached origin whose actual step is not cached yields that actual
        // step, and any other origin yields itself. Each branch assumes the result is a
        // LoadDocument, and the cast throws otherwise.
        source = (Provider)provider.getOrigin();
        if (source.isCached())
            load = (LoadDocument)((Cached)source).getCached(false, null);
        else if (!source.getActual().isCached())
            load = (LoadDocument)source.getActual();
        else
            load = (LoadDocument)source;

        return load;
    }

}
