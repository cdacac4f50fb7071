/*
 * Declares a factory that resolves a Queriable by name for a given QueryRuntime; how a name is
 * resolved is up to each implementation.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

/**
 * <p>Creates {@link Queriable} objects.</p>
 */

public interface QueriableFactory {
    public Queriable lookupQueriable(QueryRuntime queryRuntime, CharArrayReference name) throws TLException;
}
