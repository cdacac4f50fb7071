package com.drabenix.xquery.optimizer;

/**
 * The state an optimizer keeps across one pass over an execution plan; each optimizer level
 * defines its own.
 */
public interface OptimizerData {
}
