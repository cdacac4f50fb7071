package com.drabenix.xquery.join.hash;

/**
 * Passed to the properties form of HashJoin.match. DeepHashJoinTable ignores it.
 */
class HashProperties {
    /**
     * Clears these properties. Currently has no effect.
     */
    public final void clear() { }
}
