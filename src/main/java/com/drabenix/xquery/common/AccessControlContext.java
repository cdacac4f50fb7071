/*
 * Declares the access-control contract used while a query runs. It checks a query id against its
 * source identifier, tests whether a query id is privileged, and enters or leaves privileged mode.
 * It saves and loads state through an output sequence, and builds a privileged context from sets
 * of trigger and system-view names.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.Set;

public interface AccessControlContext
{
	public void verify(QueryRuntime runtime, String queryId, String sourceIdentify) throws TLException;
	public boolean isPrivileged(String queryId) throws TLException;
	public void enterPrivileged(QueryRuntime runtime, String queryId) throws TLException;
	public void exitPrivileged(QueryRuntime runtime, String queryId) throws TLException;
	public void save(QueryRuntime runtime, OutputSequence seq, int access) throws TLException;
	public OutputSequence load(QueryRuntime runtime) throws TLException;
	public AccessControlContext newPrivilegedContext(QueryRuntime runtime, String queryId, Set<String> triggerSet, Set<String> systemViews) throws TLException;			
}
