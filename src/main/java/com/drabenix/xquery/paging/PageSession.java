package com.drabenix.xquery.paging;

import com.drabenix.util.CharArrayReference;

/**
 * The page session is an instance abstraction for temporary storage. This
 * interface is primarily used to guarantee session integrity and consistency.
 */
public interface PageSession
{
    /**
     * Returns a unique identifier for the session instance.
     *
     * @return a unique identifier.
     */
    CharArrayReference getUniqueId();
}

//
// end of file
//
