package com.drabenix.xquery.compile;

/**
 * Implemented by expressions that refer to a Variable, such as VariableExpression.
 */
public interface VariableReference {

	/**
   * Get the Variable to which this reference is bound.
   * @return the Variable to which this reference is bound.
   */
  Variable getBinding();
}
