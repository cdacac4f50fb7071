/*
 * Lets an object copy itself using a query runtime; copying may throw TLException.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

public interface Copiable
{
    public Object copy(QueryRuntime runtime) throws TLException;
}
