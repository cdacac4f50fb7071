/*
 * Declares a factory that resolves a Writeable by name for a given QueryRuntime; how a name is
 * resolved is up to each implementation.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;

/**
 * <p>Creates {@link Writeable} objects.</p>
 */

public interface WriteableFactory {
    public Writeable lookupWriteable(QueryRuntime queryRuntime, CharArrayReference name) throws TLException;
}
