package com.drabenix.xquery.io.cursor;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 *
 * RandomAccessCursor conveys an ability to target to specific nodes
 *
 */
public interface RandomAccessCursor
{
	/**
	 * open the cursor.
	*/
	void openCursor() throws TLException;

	/**
	 * reset the cursor
	 */
	void resetCursor() throws TLException;

	/**
	 * Turn on targetting and target the cursor to a document
	 * @param documentURI the uri
	 */
	void targetDocument(CharArrayReference documentURI)
	throws TLException;

	/**
	 * Turn on targetting and target the cursor to a set
	 * @param set the set
	 */	
	void target(UniqueIdSet set)
	throws TLException;

	/**
	 * Turn on targetting and target the cursor to an arry of uris
	 * @param uris the array holding the uris
	 * @param offset the offset
	 * @param count the number
	 */	
	void target(String[] uris, int offset, int count)
	throws TLException;
}
