/*
 * Specializes the inherited hash-join optimization for a joined cache that depends only on its
 * enclosing pipeline. It reports itself as shallow, adds its own entries when recording, and
 * prefixes its identifier with "shallow:". The plan change happens in doOptimization, which
 * uncaches the cache join for the restriction before delegating to the superclass.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

/**
 * Class which represents a hash lookup optimization, where the joined cache
 * is destructable (i.e. is only dependent on its enclosing pipeline).
 */
public class ShallowHashJoinOptimization extends HashJoinOptimization {

	/**
	 * Constructor.
	 * @param pushdownState
	 */
	public ShallowHashJoinOptimization(PushdownState pushdownState,
										  Queriable queriable,
	                                                                          CacheProvider cacheProvider,
										  Provider joinedProvider,
										  Restrict restrictionStep,
										  Provider contextRelevant,
										  Compare origin) {
		super(pushdownState, queriable, cacheProvider, joinedProvider,
                        restrictionStep, contextRelevant, origin);
	}

	@Override
	public void record(OptimizationRecord record, boolean contextOnly) throws TLException  {
		// Nothing is recorded unless the record is interested in level 1.
		if (record.isOfInterest(1)) {
			// When contextOnly is true, only a blocked "shallow-hash-join" entry is written, so
			// none of the applied labels appear.
			if (!contextOnly) {
				record.onOptimization("shallow-hash-join", m_restriction.getLexical(), 1, m_restriction);
                                // A second "shared-hash-join" entry is added only when the
                                // originator is not the same object as this optimization's cache
                                // join.
                                if (getOriginator() != getCacheJoin()) {
                                    record.onOptimization("shared-hash-join", m_restriction.getLexical(), 1, m_restriction);
                                }
                                // The global entry carries a message naming this optimization via
                                // identify() instead of the restriction itself.
                                if (isGlobal()) {
                                    record.onOptimization("global-hash-join", m_restriction.getLexical(), 1,
                                            "Global hash lookup enabled for " + identify());
                                }
			} else
				record.onBlockedOptimization("shallow-hash-join", m_restriction.getLexical(), 1, m_restriction, null);
		}
	}


    @Override
	public String toString() {
		return "Shallow" + super.toString();
	}

	@Override
	protected boolean isShallow() {
		return true;
	}
        
        @Override
        protected void doOptimization(ExecutionPlan restriction, CacheJoin cacheJoin) {
            // Uncaching comes first, so the inherited hash-join step runs on the cache join after
            // it has been uncached for this restriction.
            cacheJoin.uncache(restriction);
            super.doOptimization(restriction, cacheJoin);
        }
    
        @Override
        protected CharArrayReference constructIdentifier(UnsyncStringBuffer out) {
            // The prefix is written before the superclass appends its part, which keeps shallow
            // identifiers distinct from those the superclass builds alone.
            out.append("shallow:");
            return super.constructIdentifier(out);
        }
}
