package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * This constants interface defines the names of the physical plan
 * namespace.
 */
public interface Physical
{
	/** The prefix string for the physical operator namespace */
	public static final String PREFIX_STRING = "physical";
	
	/** The URI string for the physical operator namespace */
	public static final String URI_STRING = "http://www.xqueryvendor.example/xquery/physical-plan";
	
	
	/**
	 * Prefix name for Physical plan elements
	 */
	public static final CharArrayReference NAMESPACE_PREFIX
		= new CharString(PREFIX_STRING);					// CONST
	
	
	/**
	 * URI for Physical plan elements
	 */
	public static final CharArrayReference NAMESPACE_URI
		= new CharString(URI_STRING);						// CONST
	
	
	/**
	 * A sentinel value denoting a sequence.
	 */
	public static final int SEQUENCE = -1;						// CONST
	
}
