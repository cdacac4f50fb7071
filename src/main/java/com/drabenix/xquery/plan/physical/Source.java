package com.drabenix.xquery.plan.physical;

/**
 * The interface Source is a provider of nodes into the query plan.
 * 
 */

public interface Source {

	/**
	 * Shared marker for sequences without a single source; its index is always -1.
	 */
	static final Source MULTI_SOURCED = new Source() {
		public final int getQueriableIndex() {
			return -1;
		}
	};

	/**
	 * Provide an index that will enable a step to access the source of a node sequence.
	 * 
	 * @return the index of the source or -1 if no single source can be defined
	 */
	public abstract int getQueriableIndex();

}
