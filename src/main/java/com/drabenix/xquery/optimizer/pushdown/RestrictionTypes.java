package com.drabenix.xquery.optimizer.pushdown;

/**
 * This class serves as a holder of
 * the different types for pushdown restrictions.
 */
public final class RestrictionTypes
{
	/**
	 * Values 1 to 6 are distinct codes, not bit masks, so they must not be combined.
	 */
	public static final int EXISTENTIAL = 1;
	
	public static final int SIMPLE_RESTRICTION = 2;
	
	public static final int SIMPLE_RESTRICTION_EXTERNAL = 3;

	public static final int BINARY_RESTRICTION = 4;

	public static final int DYNAMIC_RESTRICTION = 5;  
	
	public static final int JOIN_RESTRICTION = 6;

}
