/*
 * Contract a provider implements to receive notifications and to write events of a given type into
 * a query's output sequence; Notifications reaches both methods.
 */
package com.drabenix.xquery.event;

import com.drabenix.error.TLException;
import com.drabenix.util.Pair;
import com.drabenix.util.net.Severity;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public interface NotificationsSPI {
	public void notify(Severity severity, String type, String origin, String user, String source, String message, Pair<String, String>... params);

	public void list(QueryRuntime qc, String type, OutputSequence res, Pair<String, Object>... params) throws TLException;

}
