/*
 * Gathers InputSequence with random-access cursor, restriction, join restriction, ordering and
 * dynamic restriction interfaces into one type, adding no members of its own.
 */
package com.drabenix.xquery.io;

import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.io.pushdown.DynamicRestrictable;
import com.drabenix.xquery.io.pushdown.Orderable;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.join.JoinRestrictable;

public interface InputSequenceDecorator extends InputSequence,
	    Iterable, 
    RandomAccessCursor, 
    Restrictable, 
    JoinRestrictable, 
    Orderable, DynamicRestrictable {

	
	
}
