/*
 * Writes a functions root element with its namespace declaration, then passes each stored
 * procedure record from the procedure manager through one ListProcedures parser, calling
 * setComplete after each record so the parser emits or drops that procedure. next answers true
 * once only, so the runtime gets a single provide pass.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Output provider that lists the stored procedures.
 * 
 */
public class ListProceduresProvider implements OutputSequenceProvider {
	private final ProcedureManager m_procedureManager;
	private boolean m_next;
	private ListProcedures m_listProcedures;

	/**
	 * Construct provider.
	 * 
	 * @param dynamicContext
	 * @throws TLException
	 *             external input only
	 */
	public ListProceduresProvider(DynamicContext dynamicContext) throws TLException {
		assert dynamicContext != null : "ListProceduresProvider(): dynamicContext is null.";
		ExecutionContext executionContext = dynamicContext.getQueryEnvironment().getExecutionContext();
		m_procedureManager = executionContext.getProcedureManager();
		// DynamicContext is passed as the parser's QueryRuntime; the parser is made once and
		// reused for every procedure.
		m_listProcedures = new ListProcedures(dynamicContext, executionContext);
		m_next = true;
	}

	public final boolean isAggregated() {
		return false;
	}

	public final boolean next(QueryRuntime queryRuntime) {
		// True on the first call and false after, as m_next is cleared on every call.
		boolean next = m_next;
		m_next = false;
		return next;
	}

	/**
	 * Provide list to given output sequence.
	 * 
	 * @param queryRuntime
	 * @param output
	 *            internal output only
	 * @throws TLException
	 */
	public final void provide(QueryRuntime queryRuntime, OutputSequence output) throws TLException {
		assert queryRuntime != null : "ListProceduresProvider::provide(): queryRuntime is null.";
		assert output != null : "ListProceduresProvider::provide(): outputSequence is null.";

		QNameTable nameTable = queryRuntime.getNameTable();
		int k = 0;
		output.storeElement(++k, null, nameTable.get(null, "functions"), 0, null, false);
		output.storeNamespace(++k, Namespaces.TLSP_PREFIX, Namespaces.TLSP_URI, 1, null, true);

		// target must precede parsing because it picks the parser's output and resolves the names
		// it writes.
		m_listProcedures.target(output);
		InputSequence input = m_procedureManager.listStoredProcedures(queryRuntime);
		try {
			input.create(null, 7, 0, false);
			input.includeMetaNode(0, 0);
			input.start();
			while (input.next()) {
				input.storeAll(m_listProcedures, 0);
				m_listProcedures.setComplete();
			}
		} finally {
			// end runs even when parsing or setComplete throws.
			input.end();
		}
	}

	public final void release() {
	}

	public final CharArrayReference getDocumentURI() {
		return null;
	}
}
