/*
 * Holds the codepoint collation URI and asks the runtime's XQuery version for its default
 * collation.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public abstract class Collation {
	public final static CharArrayReference CODEPOINT = new CharString("http://www.w3.org/2005/xpath-functions/collation/codepoint");
	
	public static CharArrayReference getDefaultDefaultCollation(QueryRuntime runtime) {
		return runtime.getXQueryVersion().getDefaultCollation();
	}
}
