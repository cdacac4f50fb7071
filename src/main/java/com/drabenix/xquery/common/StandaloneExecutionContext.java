package com.drabenix.xquery.common;

/**
 * Adds nothing to AbstractExecutionContext apart from a public no-argument constructor.
 */
public class StandaloneExecutionContext extends AbstractExecutionContext {
    // Public interface.
    // Constructor.
    /**
     * Default constructor.
     */
    public StandaloneExecutionContext() {
        super();
    }
}
