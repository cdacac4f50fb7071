/*
 * Offers query-callable diagnostics on the running QueryRuntime: the buffer allocator's
 * checked-out and checked-in counts, and an XML dump of all JVM threads through ThreadDump. The
 * instance is a singleton, built once when the class loads.
 */
package com.drabenix.xquery.module.builtin.support;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.InternalModule;

public class ManagementFunctions extends InternalModule
{
	private static final String MODULE_URI = "xquery:modules:diagnostic:mgmt"; 
	private static final ManagementFunctions INSTANCE = new ManagementFunctions();

	private ManagementFunctions()
	{
		super(MODULE_URI, ManagementFunctions.class.getResourceAsStream("xquery_modules_diagnostic_mgmt.xml"));
		// Each of these names is registered with QUERY_RUNTIME_FACTORY, and the matching methods
		// below take the runtime as an untyped first argument and cast it.
		register(new QName(MODULE_URI, "checked-out"), QUERY_RUNTIME_FACTORY);
		register(new QName(MODULE_URI, "checked-in"), QUERY_RUNTIME_FACTORY);
		register(new QName(MODULE_URI, "thread-dump"), QUERY_RUNTIME_FACTORY);
	}

	public static ManagementFunctions getInstance() { return INSTANCE; }

	public static XSInteger checkedOut(Object queryRuntime, XSInteger result) throws TLException
	{
		assert queryRuntime instanceof QueryRuntime;
		assert result != null;

		// The caller supplies the XSInteger, which is filled in place and returned.
		result.attachInteger(((QueryRuntime)queryRuntime).getBufferAllocator().getCheckedOutCount());

		return result;
	}

	public static XSInteger checkedIn(Object queryRuntime, XSInteger result) throws TLException
	{
		assert queryRuntime instanceof QueryRuntime;
		assert result != null;

		result.attachInteger(((QueryRuntime)queryRuntime).getBufferAllocator().getCheckedInCount());

		return result;
	}

	public static OutputSequence threadDump(Object queryRuntime, OutputSequence sequence) throws TLException
	{
		// Dumping starts at nesting level 0, so each thread element sits at the top level of the
		// sequence.
		new ThreadDump((QueryRuntime)queryRuntime).dump(sequence, 0);
		return sequence;
	}
}
