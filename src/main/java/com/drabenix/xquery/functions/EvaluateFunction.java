package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;

/**
 * A utility class to takes in xquery statement and returns sequence.
 * Utility class.
 */
public final class EvaluateFunction
{
	/**
	 * The OutputSequenceProvider which accepts xquery statement or 
	 * prepared statement and return an input sequence.
	 */
	public final static class OutputSequenceProviderImpl
		implements	OutputSequenceProvider
	{
		/**
		 * xquery statement
		 */
		final CharArrayReference m_query;
		/**
		 * Prepared statement
		 */
		final XQueryStatement m_preparedXQuery;
		
		private boolean m_isFirst = true;
		private boolean m_isEmpty = false;
		private QueryContext m_context;
		
		/**
		 * Constructor.
		 * @param p_query the query 
		 */
		public OutputSequenceProviderImpl(XSString p_query) {
			assert p_query != null :
				"EvaluateFunction:OutputSequenceProviderImpl(): query is null.";
			m_query = p_query.copy(true);
			m_preparedXQuery = null;
		}
		
		/**
		 * Constructor.
		 * @param p_context the query context, may be null
		 * @param p_statement the prepared statement
		 */
		public OutputSequenceProviderImpl(QueryContext p_context, XQueryStatement p_statement) {
			assert p_statement != null :
				"EvaluateFunction:OutputSequenceProviderImpl(): statement is null.";
			m_query = null;
			m_preparedXQuery = p_statement;
			m_context = p_context;
		}

		/** {@inheritDoc} */
		public void provide(QueryRuntime p_runtime, OutputSequence p_output) throws TLException {
			// Set before execution and never cleared here, so the wrapping sequence reports empty
			// and has no next item once provision has started.
			m_isEmpty = true;
			QueryContext context;
			// Without a caller context a fresh standalone context is used, and the standard
			// prefixes are registered on the runtime so the statement can resolve them.
			if (m_context == null) {
				context = new StandaloneQueryContext();
				p_runtime.getPrefixMapping().addSystemMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
				p_runtime.getPrefixMapping().addSystemMapping(Namespaces.XDT_PREFIX,Namespaces.XDT_URI);
				p_runtime.getPrefixMapping().addSystemMapping(Namespaces.TIG_PREFIX,Namespaces.TIG_URI);
			}
			else {
				context = m_context;
			}
			// An instance built from a query string prepares a transient statement from it and
			// closes it once run.
			if (m_preparedXQuery == null) {
				XQueryStatement query = p_runtime.getXQueryEngine().createTransientQuery(m_query);
				try {
					query.prepare(context);
					query.execute(context, p_output);
				} finally {
					query.close();
				}
			}
			else {
				m_preparedXQuery.execute(context, p_output);
			}
		}

		/** {@inheritDoc} */
		public boolean isAggregated() {
			return true;
		}

		/** {@inheritDoc} */
		public boolean next(QueryRuntime p_context) {
			// True on the first call only; returnFirst clears the flag as a side effect so later
			// calls return false.
			return m_isFirst && returnFirst();
		}

		/** {@inheritDoc} */
		public CharArrayReference getDocumentURI() {
			return null;
		}

		/** {@inheritDoc} */
		public void release() {
			// Only the string-based constructor owns a copied query, so only that copy is
			// released.
			if (m_preparedXQuery == null) {
				m_query.release();
			}
		}
		
		private boolean returnFirst() {
			m_isFirst = false;
			return true;
		}
		
		/**
		 * Informational. 
		 * @return true, if empty. 
		 */
		protected boolean isEmpty() {
			return m_isEmpty;
		}
	}
	
	/**
	 * Internal subclass which here serves to circumvent the protection of the parent
	 * that would normally only be available in the same package. 
	 */
	private static class SynchronizedProxiedIOSequence extends ProxiedIOSequence {
		public SynchronizedProxiedIOSequence(
				QueryRuntime context,
				OutputSequenceProviderImpl outputSequenceProvider,
				GenericSchemaDefinition schemaDefinition) {
			super(context, outputSequenceProvider, schemaDefinition);
			// blocking mode
			m_mode = 1;
		}
		
		@Override
		public boolean isEmpty() {
			// Emptiness comes from the provider's flag instead of the buffered content.
			return ((OutputSequenceProviderImpl)m_outputSequenceProvider).isEmpty();
		}

		@Override
		public boolean hasNext() {
			// No further items once the provider has run, which is the reverse of isEmpty.
			return ! ((OutputSequenceProviderImpl)m_outputSequenceProvider).isEmpty();
		}
	}	
	
	/**
	 * Returns for a given statement a proxiedIOSequence that evaluates the statement
	 * on demand in the given query context.
	 * 
	 * @param p_runtime
	 *   the runtime
	 * @param p_queryContext
	 *   the query context, may be null
	 * @param p_statement
	 *   a not null XQueryStatement
	 * @return a valid Input Sequence
	 */
	public static InputSequence evaluate(QueryRuntime p_runtime, QueryContext p_queryContext, XQueryStatement p_statement) {
		return new SynchronizedProxiedIOSequence(
				p_runtime,
				new OutputSequenceProviderImpl(p_queryContext, p_statement),
				(GenericSchemaDefinition)p_runtime.getVirtualQueriable().getSchemaDefinition());
	}	

	/**
	 * Calls evaluate the given in the statement.
	 * @param p_runtime
	 *   the runtime
	 * @param p_statement
	 *   a not null XQueryStatement 
	 * @return a valid Input Sequence
	 */
	public static InputSequence evaluate(QueryRuntime p_runtime, XQueryStatement p_statement) {
		return new SynchronizedProxiedIOSequence(
				p_runtime,
				new OutputSequenceProviderImpl(null, p_statement),
				(GenericSchemaDefinition)p_runtime.getVirtualQueriable().getSchemaDefinition());
	}

	
	/**
	 * Prepares and executes the given query and returns the resulting sequence.
	 * 
	 * @param p_engine
	 *   the XQuery engine
	 * @param p_query
	 *   a xquery query
	 * @return a valid Input Sequence
	 * @throws	TLException
	 *		If an error occurs.
	 */
	public static InputSequence evaluateContentSequence(XQueryEngine p_engine, CharArrayReference p_query)
	throws TLException
	{
		// should use fresh query runtime!
		DefaultSystemContext runtime = new DefaultSystemContext(p_engine.getExecutionContext());
		// The sequence is created and started before execution so the statement streams into an
		// open sequence.
		ProxiedIOSequence seq = new ProxiedIOSequence(runtime);
		StandaloneQueryContext queryContext = new StandaloneQueryContext();
		XQueryStatement xquery = p_engine.createPreparedQuery(p_query);
		xquery.prepare(queryContext);
		// Parameter meanings are those of ProxiedIOSequence.create and includeMetaNode and are
		// kept as is.
		seq.create("", 7, 1, true);
		seq.includeMetaNode(0, 0);

		// Start the sequence processing
		seq.start();
		// Executes eagerly; the returned sequence already holds the full result.
		xquery.execute(queryContext, seq);
		return seq;
	}
}
