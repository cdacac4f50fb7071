package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;

public interface Context {

    /**
     * The context instance used when we are not using contexts as part of the
     * filtering process.
     */
    public static final Context ALL = new Context() {
        public final int getModelPosition () {
            return -1;
        }

        public int getDepth () {
            return -1;
        }

        public final boolean contains (int from, int to, boolean notFirst, boolean notLast) {
            return true;
        }

        public final boolean before (int fuzzyFrom) {
            return false;
        }

        public final boolean after (int fuzzyTo) {
            return false;
        }

        public boolean isBounded () {
            return false;
        }
    };

    /**
     * -1 means the context has no model position.
     */
    int getModelPosition ();

    int getDepth ();

    boolean after (int fuzzyThreshold) throws TLException;

    boolean before (int fuzzyThreshold) throws TLException;

    boolean contains (int min, int max, boolean maxInclusive, boolean last) throws TLException;

    /**
     * Indicates whether this context instance has an upper bound.
     */
    boolean isBounded ();
}
