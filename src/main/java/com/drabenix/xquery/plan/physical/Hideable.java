package com.drabenix.xquery.plan.physical;

/**
 * A refinable whose node values are supplied by another, actual provider.
 */
public interface Hideable extends Refinable {
	/**
	 * Sets the actual provider for this hideable. The actual provider is the one that retrieves 
	 * the current value for the nodes refined by this hideable.
	 * 
	 * @param provider The Refinable object.
	 */
	void setActual(Refinable provider);
}
