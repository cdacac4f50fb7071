package com.drabenix.xquery.io;

/**
 * Class <code>NullResultAccumulator</code> implements an accumulator that does nothing. It can be
 * used when client intends to ignore results of the query.
 * 
 */
public final class NullResultAccumulator extends AbstractResultAccumulator {

    /**
     * One shared instance, because it keeps no state.
     */
    private static final NullResultAccumulator INSTANCE = new NullResultAccumulator();

    /**
     * Constructs a <code>NullResultAccumulator</code> object. This class should not be instantiated.
     * 
     */
    protected NullResultAccumulator() {
    }

    /**
     * Retrieves the single instance of this class.
     * 
     * @return the NullResultAccumulator object
     */
    public static NullResultAccumulator getInstance() {
        // Returns the same shared instance on every call.
        return INSTANCE;
    }

}
