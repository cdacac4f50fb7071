/*
 * Builds the pushed-down form of a join restriction. It takes the left provider, right provider
 * and comparison from the inherited step array and creates a JoinRestrict tagged with the global
 * or group number. Each side also gets the local group number that the shared PushdownGroup
 * returns for its queriable.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.pushdown.JoinRestrict;
import com.drabenix.xquery.plan.physical.pushdown.Pushable;

public class JoinRestriction extends PushdownRestriction {

    /**
     * Shared table that turns the global or group number into local numbers for each source.
     */
    private final PushdownGroup m_pushdownGroup;

    public JoinRestriction(final PushdownGroup pushdownGroup,
                           final Restrict restriction,
                           final Refinable context,
                           final Provider left,
                           final Provider right,
                           final Compare compare,
                           final boolean isReversed) {
        super(
            restriction,
            context,
            left,
            right,
            compare,
            isReversed
        );

        m_pushdownGroup = pushdownGroup;
    }

    protected Pushable buildBinaryRestriction() {
        Refinable current
        ;
        Refinable cached
        ;
        Refinable context
        ;

        Refinable left, right
        ;

        Compare comparison
        ;
        int globalOrGroup
        ;
        int localGroup
        ;
        Pushable restriction
        ;

        // The steps must come in the order left, right, comparison; otherwise the casts below
        // fail.
        assert m_steps[0] instanceof Refinable
                : "PushdownRestriction::buildBinaryRestriction(): sequence is not refinable."
                ;

        context = (Refinable)getContext();

        left = (Refinable)m_steps[0];
        right = (Refinable)m_steps[1];
        comparison = (Compare)m_steps[2];

                        // Walk down the linked caches to the bottom provider.

        current = (Refinable)left.getBase();
        cached = current;
        // Follows cache substitutes from the left side's base until a step is not cached or
        // resolves to itself, so cached ends at the bottom provider of the cache chain.
        for (;;) {
            Provider substitute
            ;

            if (!cached.isCached()) {
                break
                ;
            }

            substitute = ((Cached)cached).getCached(false, null);
            if (cached == substitute)
                break
                ;

            cached = (Refinable)substitute;
        }

        globalOrGroup = getGlobalOrGroup();

        // The left local group is looked up with the bottom provider's queriable index, not with
        // left's own, while the right side uses right's index directly.
        localGroup
        = m_pushdownGroup.getLocalGroup(
            cached.getQueriableIndex(),
            globalOrGroup
          )
        ;

        restriction
        = new JoinRestrict(
            comparison.getLexicalForm(),
            globalOrGroup,
            localGroup,
            m_pushdownGroup.getLocalGroup(
                right.getQueriableIndex(),
                globalOrGroup
            ),
            cached, 
            context,
            left, 
            right,
            comparison
          )
        ;

        return restriction;
    }

}
