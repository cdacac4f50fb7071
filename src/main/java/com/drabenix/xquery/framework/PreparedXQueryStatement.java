package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.cache.LRUCache;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;

/**
 * A prepared xquery statement.  Prepared statements are those statements that can be
 * reused.
 */

public class PreparedXQueryStatement extends AbstractXQueryStatement {

	final private LRUCache<CharArrayReference, XQueryStatement> m_queryStore;

	/**
	 * Constructor.
	 *
	 * @param engine The engine that creates and uses this statement.
	 * @param uniqueId The unique id for this statement.
	 * @param queryText The query text to execute.
	 * @param queryStore The cache of prepared statements.
	 */

	public PreparedXQueryStatement(XQueryEngine engine, CharArrayReference uniqueId, CharArrayReference queryText, LRUCache<CharArrayReference, XQueryStatement> queryStore) {
		super(engine, uniqueId, queryText);

		assert queryStore != null : "PreparedXQueryStatement(): queryStore is null.";

		m_queryStore = queryStore;
	}


	/**
	 * Prepare this query for use.
	 *
	 * @param queryContext The query context.
	 */

	@Override
	public boolean prepare (QueryContext queryContext, long timeout)
			throws TLException
	{
		// Prepare and register happen as one step under the cache lock, so a statement is only
		// visible in the cache once it has been prepared successfully.
		synchronized (m_queryStore) {
			if (super.prepare(queryContext, timeout)) {    	
				// Register this statement under its unique id.
				m_queryStore.put(m_uniqueId, this);
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void close () throws TLException {
		try {
			super.close();
		} finally {
			// The statement is removed from the cache even if closing fails, so a closed statement
			// is never handed out again.
			m_queryStore.remove(m_uniqueId);
		}
	}

}
