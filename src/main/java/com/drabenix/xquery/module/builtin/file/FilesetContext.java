package com.drabenix.xquery.module.builtin.file;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetIterator;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetParser;

/**
 * Holds a streaming parser and the <code>UniqueId</code> of the last file configuration parsed.
 *
 */
class FilesetContext
{
	/** Module context factory. */
	public static final BuiltInModule.ContextFactory FACTORY = new BuiltInModule.ContextFactory()
	{
		public Object create(QueryRuntime queryRuntime, String fileName)
		{
			return new FilesetContext(queryRuntime, fileName);
		}
	};

	private final QueryRuntime m_queryRuntime;

	private final String m_expression;

	private FilesetParser m_filesetParser;

	private UniqueId m_lastConfigProcessed;

	private FilesetIterator m_filesetIterator;

	private FilesetContext(QueryRuntime queryRuntime, String expression)
	{
		m_queryRuntime = queryRuntime;
		m_expression = expression;
	}

	public final QueryRuntime getQueryRuntime()
	{
		return m_queryRuntime;
	}

	public final String getExpression()
	{
		return m_expression;
	}

	/**
	 * Returns the iterator for the given configuration and reparses only when the configuration's
	 * UniqueId differs from the last one parsed. Repeated calls with the same configuration get a
	 * fresh copy of the cached iterator, as the earlier one may have been read.
	 */
	public final FilesetIterator getIterator(InputSequence config) throws TLException
	{
		// The parser is created on first use and then reused for every later configuration.
		if (m_filesetParser == null)
		{
			m_filesetParser = new FilesetParser();
		}
		final UniqueId uniqueId = config.getUniqueId();
		final boolean reparse;
		// The first call has nothing to compare against, so it allocates the holder and always
		// parses.
		if (m_lastConfigProcessed == null)
		{
			m_lastConfigProcessed = new UniqueId();
			reparse = true;
		}
		else if (!m_lastConfigProcessed.equals(uniqueId))
		{
			// The new id is copied into the held UniqueId instead of keeping the caller's object,
			// so the comparison on the next call uses this context's own value.
			m_lastConfigProcessed.copy(uniqueId);
			reparse = true;
		}
		else
		{
			reparse = false;
			m_filesetIterator = (FilesetIterator) m_filesetIterator.copy(m_queryRuntime);
		}
		if (reparse)
		{
			config.storeAll(m_filesetParser, 0);
			m_filesetParser.setComplete();
			// The iterator is cached as the template for later calls with the same UniqueId.
			m_filesetIterator = m_filesetParser.getFilesetIterator();
		}
		return m_filesetIterator;
	}
}
