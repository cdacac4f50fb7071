package com.drabenix.xquery.compile;

/**
 * To be implemented by the class serves as a dispatcher. During execution
 * plan generation, a dispatcher can NOT complete the plan generation before
 * its implementation node is discovered.
 */
public interface Dispatcher {

    /**
     * Get the dispatcher's implementation node after its actual implementation
     * node is discovered by the translator.
     *
     * Important: every dispatch implementor should set itself as the dispatcher's
     * implementation at the beginning of its translate() method before it processes
     * any of its children.
     */
    Class getImplementor();

    /**
     * Get the dispatcher's implementation represented by a string.
     */
    String getImplementation();
}
