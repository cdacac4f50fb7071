/*
 * Declares the stored-procedure operations of the xq function library: listing, creating,
 * dropping, reading, checking and updating procedures by name. Each takes the current
 * QueryRuntime. Create and update return an OutputSequence, while list and get return an
 * InputSequence.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * <p>Interface that provides Stored Procedure services inside the
 * xq:function library.</p>
 */

public interface ProcedureManager {
    public InputSequence listStoredProcedures(QueryRuntime runtime) throws TLException;

    public OutputSequence createStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

    public boolean dropStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

    public InputSequence getStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

    public boolean storedProcedureExists(QueryRuntime runtime, CharArrayReference name) throws TLException;

    public OutputSequence updateStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;
}
