/*
 * Turns a restriction that compares a hashed provider with a matched one into a hash join on a
 * CacheJoin. optimize looks for plan steps lying between the source join and the join reached
 * through the originator chain set by shareWith, then calls hashOptimize with HashOptions built
 * from the identifier, the shallow flag and the global flag. When that succeeds, it moves the
 * intervening steps, rewires shallow copies and, if needed, restructures the plan before
 * localizing the restriction. identify must run before optimize for the identifier to reach
 * HashOptions.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.optimizer.pushdown.hash.InterveningHashSteps;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.join.CacheJoin;
import com.drabenix.xquery.plan.physical.join.HashOptions;

import java.util.Iterator;

public class HashJoinOptimization extends Optimization {

    //
    // INSTANCE DATA MEMBERS.
    //

    private final PushdownState m_pushdownState;
    private final Queriable m_queriable;

    /**
     * m_toBeHashed is cast to CacheReference for shallow copies and to Refinable when building the
     * identifier.
     */
    protected final Provider m_toBeHashed,
                             m_toBeMatched
    ;

    protected final Restrict m_restriction;
    protected final Compare m_comparison;

    /**
     * Link set by shareWith; getOriginator follows these links to choose the join to hash against.
     */
    protected HashJoinOptimization m_originator;
    protected boolean m_isOptimized;

    /**
     * Filled lazily by identify and passed into HashOptions; stays null unless identify ran and
     * its conditions held.
     */
    private CharArrayReference m_identity;

    protected CacheJoin m_cacheJoin
    ;

    /**
     * Set by markGloballyAware and cleared in optimize when restrictions lie between the joins;
     * isGlobal also requires no pushdown restrictions and an unrestricted join.
     */
    protected boolean m_isGlobal;

    //
    // CONSTRUCTION.
    //

    public HashJoinOptimization(final PushdownState pushdownState,
                                final Queriable queriable,
                                final CacheProvider cacheJoin,
                                final Provider toBeHashed,
                                final Restrict restriction,
                                final Provider toBeMatched,
                                final Compare comparison) {
        m_pushdownState = pushdownState;

        m_queriable = queriable;

        m_cacheJoin = (CacheJoin)cacheJoin;

        m_toBeHashed = toBeHashed;
        m_restriction = restriction;
        m_toBeMatched = toBeMatched;
        m_comparison = comparison;

        // Starts true, so an originator whose optimize has not run yet still counts as optimized
        // when another optimization walks the chain in getOriginator.
        m_isOptimized = true;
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
                                LogicalStep continuation) {
        CacheJoin original
        ;
        CacheJoin source
        ;
        InterveningHashSteps steps
        ;
        boolean stepsBetween
        ;

        source = getCacheJoin();
        // This is either a join further up the originator chain or, when no originator qualifies,
        // the source itself.
        original = (CacheJoin)getOriginator();

        {
            Provider boundary

                // The end of the data flow between the two joins
                // to be found. Normally, this is the place where the
                // optimization would be localized, but it is not the
                // case when the source and the original join are already
                // linked with restrictions (e.g., then due to the layering).

            = m_restriction.getProfile().getProperContext();

            steps = null;

            // Equal actual steps mean the restriction's context is the source join, so nothing can
            // lie between the two joins and stepsBetween stays false.
            stepsBetween = boundary.getActual() != source.getActual();
            if (stepsBetween) {
                PlanStep overSource, underOriginal
                ;

                overSource = source.getActual().next();

                        // Find what the original source is (or what it is
                        // layered over).

                underOriginal = boundary.getActual();
                // Steps back over logical steps, so underOriginal is the nearest physical step at
                // or before the boundary.
                while (underOriginal.isLogical()) {
                    underOriginal = underOriginal.previous();
                }

                // When nothing follows the source, stepsBetween stays true, and that later blocks
                // hashOptimize. When overSource exists but does not precede underOriginal,
                // stepsBetween ends false and no steps are collected.
                stepsBetween = overSource == null
                ;
                if (!stepsBetween && overSource.precedes(underOriginal)) {

                        // Collect the steps lying between the two joins.

                    steps = new InterveningHashSteps(
                        source,
                        overSource,
                        underOriginal
                    );

                    // Only join restrictions or blocking logical steps in the range block the hash
                    // join. Plain restrictions are allowed, but they force hashing against the
                    // source itself and turn the global option off for later calls.
                    stepsBetween
                    = steps.hasJoinRestrictions()
                      || steps.hasBlockingLogicalSteps()
                      ? true : false
                    ;
                    if (steps.hasRestrictions()) {
                        original = source;
                        m_isGlobal = false;
                    }
                }
            }
        }

        {
            HashOptions options
            ;

            options
            = new HashOptions(m_identity, isShallow(), isGlobal())
            ;
            
            // hashOptimize is reached only when nothing blocks. It receives null instead of the
            // original when the two are the same join or the original has left the plan.
            m_isOptimized
            = !stepsBetween
              && source.hashOptimize(
                  original == source
                  || !original.isIncludedInPlan()
                    ? null
                    : original,
                  m_toBeHashed,
                  m_toBeMatched,
                  (PhysicalStep)m_restriction.next(),
                  m_restriction.getLexical(),
                  m_comparison,
                  options,
                  steps
                 )
            ;
        }

        // Runs only after a successful hashOptimize, so the plan is never reshaped for a join that
        // refused the rewrite.
        if (m_isOptimized && steps != null) {
            source.subsume(steps);
            steps.yank(plan);
            steps.localize(plan, source);
            steps.mapControlFlow(plan);
        }

        {
            // For a shallow copy, replace the other copies already in the
            // plan with the cached one.

            if (m_isOptimized) {
                // isShallow is false in this class, so this branch runs only in subclasses that
                // override it, and only after identify has produced an identifier.
                if (isShallow()
                   && m_identity != null) {
                    CacheReference reference;
                    Iterator iterator;

                    reference = (CacheReference)m_toBeHashed;
                    iterator = reference.references();
                    while (iterator.hasNext()) {
                        CacheReference current;

                        current = (CacheReference)iterator.next();
                        plan.replace(
                            current,
                            reference.getCached(true, null)
                        );
                    }
                }
            }

            if (m_isOptimized) {
                // The join's place goes to an Indirect over the same provider, and the join is
                // reinserted next to the restriction one scope level deeper, followed by an Exists
                // on it. A fresh Restrict with the same lexical form, group, context step and
                // path-predicate flag goes in at the restriction's scope and becomes the returned
                // continuation.
                if (m_restriction.precedes(m_cacheJoin)) {
                    Restrict copy;
                    int scope;

                    // Small trick for putting the copy of the virgin cache
                    // after the restrict:

                    plan.replace(
                        m_cacheJoin, 
                        new Indirect(
                            m_cacheJoin.getLexicalForm(),
                            m_cacheJoin.getProvider(),
                            true
                        )
                    );
                    scope = m_restriction.getScope();
                    plan.insertBefore(m_cacheJoin, m_restriction, scope + 1);
                    plan.insertAfter(
                        new Exists(
                            m_cacheJoin.getLexicalForm(),
                            true,
                            m_cacheJoin
                        ),
                        m_cacheJoin
                    );
                    copy
                    = new Restrict(
                        m_restriction.getLexical(),
                        m_restriction.getGroup(),
                        m_restriction.getContextStep(),
                        m_restriction.isPathPredicate()
                      )
                    ;
                    plan.insertBefore(copy, m_cacheJoin, scope);

                    continuation = copy;
                }

                // Runs for every successful rewrite, after any restructuring; the default
                // localizes the restriction at the source join.
                doOptimization(plan, source);
            }
            assert plan.isValid();
        }

        return continuation;
    }

    public void record(final OptimizationRecord record, 
                       final boolean isProhibitive)
            throws TLException {
        // Logged under category 1; a blocked entry carries no reason text.
        if (record.isOfInterest(1)) {
            if (!isProhibitive)
                record.onOptimization(
                    "hash-join", 
                    m_restriction.getLexical(), 
                    1,
                    m_restriction
                );
            else
                record.onBlockedOptimization(
                    "hash-join", 
                    m_restriction.getLexical(), 
                    1,
                    m_restriction,
                    null
                );
        }
    }

    public final void shareWith(final HashJoinOptimization originator) {
        m_originator = originator;
    }

    /**
     * Builds the identifier only when there is a queriable and the hashed provider's disposition
     * is 's'. Once built, the identifier is returned as is, while a null result is re-checked on
     * every call.
     */
    public final CharArrayReference identify() {
        if (m_identity == null
           && m_queriable != null
           && m_toBeHashed.getDisposition() == 's') {
               m_identity = constructIdentifier(new UnsyncStringBuffer());
        }

        return m_identity;
    }

    public final void markGloballyAware() {
        m_isGlobal = true;
    }

    public String toString() {
        return "hash: " + m_restriction.toString();
    }

    //
    // PROTECTED API.
    //

    protected boolean isShallow() {
        return false;
    }

    protected void doOptimization(final ExecutionPlan plan,
                                  final CacheJoin source) {
        plan.localize(m_restriction, null, source, false);
    }

    protected CacheProvider getOriginator() {
        HashJoinOptimization topOriginator
        ;

        // Skips originators that were not optimized or whose pushdown state holds pushdown
        // restrictions, then recurses from the first acceptable one. Example: A links to B
        // (optimized, no pushdown restrictions) and B links to C (not optimized). A stops at B, B
        // skips C and reaches the end, so A gets B's cache join. With no acceptable originator,
        // this optimization's own join is returned.
        topOriginator = m_originator;
        while (
            topOriginator != null &&
            (
                !topOriginator.isOptimized() ||
                topOriginator.m_pushdownState.containsPushdownRestrictions()
            )
        ) {
            topOriginator = topOriginator.m_originator;
        }

        return topOriginator != null
                ? topOriginator.getOriginator()
                : getCacheJoin()
                ;
    }

    protected CacheJoin getCacheJoin() {
        return m_cacheJoin;
    }

    protected final boolean isOptimized() {
        return m_isOptimized;
    }

    /**
     * Appends the queriable's URI, then "##", then one char per included meta reference handle of
     * the join, then "##", then one char per included meta node handle of the hashed provider. The
     * ordered iterators keep the result stable for equal sets. Example: URI u, join handles 3 and
     * 7, and hashed handle 5 give u, ##, chars 3 and 7, ##, char 5.
     */
    protected CharArrayReference constructIdentifier(UnsyncStringBuffer id) {
        id.append(m_queriable.getURI());

        id.append('#');
        id.append('#');

        {
            Iterator iterator
            ;

            iterator = getCacheJoin().getIncluded().orderedIterator();
            while (iterator.hasNext()) {
                int nodeIndex;

                nodeIndex = ((MetaReference)iterator.next()).getHandle();
                // The assert states the 16-bit limit that the char cast below relies on.
                assert nodeIndex <= 65535 :
                    "HashJoinOptimization::identify(): node index too large?"
                ;

                id.append((char)nodeIndex);
            }
        }

        id.append('#');
        id.append('#');

        {
            Iterator iterator
            ;

            iterator = ((Refinable)m_toBeHashed).getIncluded().orderedIterator();
            while (iterator.hasNext()) {
                int nodeIndex;

                nodeIndex
                = ((MetaReference)iterator.next()).getMetaNode().getHandle()
                ;

                assert nodeIndex <= 65535 
                        : "HashJoinOptimization::identify(): node index too large?"
                        ;
                id.append((char)nodeIndex);
            }
        }

        return id;
    }

    protected final boolean isGlobal() {
        return m_isGlobal
                && !m_pushdownState.containsPushdownRestrictions()
                && !m_cacheJoin.isRestricted()
                ;
    }

}
