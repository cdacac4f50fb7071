/*
 * Each test builds its own engine whose caller context points the temp-dir option at a per-test
 * directory, so the page files land there and can be counted. The service is the one the engine's
 * internal context hands out. One test writes a stream into a shared session, finds that session
 * again by its id, reads the stream back and ends the session by id. The other pages whole buffers
 * into a transient session and reads them back by key. Ending a session removes its file.
 */
package com.drabenix.xquery.paging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.StandaloneExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page service an engine's execution context hands out (file-system pages under the temp-dir
 * option when the caller's context has none).
 */
class PageServiceTest
{
	@TempDir
	Path m_directory;

	private XQueryEngine m_engine;
	private PageService m_service;

	@BeforeEach
	void start() throws Exception
	{
		m_engine = new XQueryEngine();
		m_engine.initialize(new StandaloneExecutionContext() {
			@Override
			public CharArrayReference getOption(QName name)
			{
				// Only TEMP_DIR is answered here; every other option falls back to the standalone
				// context.
				return name.equals(XQueryOptions.TEMP_DIR) ? new CharString(m_directory.toString()) : super.getOption(name);
			}
		});
		m_engine.startup();
		m_service = m_engine.getInternalContext().getPageService();
	}

	@AfterEach
	void stop()
	{
		m_engine.shutdown();
	}

	/**
	 * Counts the entries in one subdirectory of the temp dir, named by the kind of session.
	 */
	private long pageFiles(String kind) throws Exception
	{
		try (var files = Files.list(m_directory.resolve(kind)))
		{
			return files.count();
		}
	}

	@Test
	void aSharedSessionIsFoundByItsIdUntilItEnds() throws Exception
	{
		// A null id opens a new shared session.
		final PageSession session = m_service.begin(null, 60000);
		final List<PageKey> pages = new ArrayList<PageKey>();
		final PageWriter writer = m_service.page(session, pages);
		// The string is 15000 characters, followed by an int in the same stream.
		writer.write("abc".repeat(5000));
		writer.write(42);
		writer.close();

		// Passing the id of a live session returns that same session instead of opening another.
		final PageSession found = m_service.begin(session.getUniqueId(), 60000);
		assertSame(session, found);
		// The pages list, filled by the writer, is read back in write order.
		final PageReader reader = m_service.retrieve(found, pages);
		assertEquals("abc".repeat(5000), reader.readString().toString());
		assertEquals(42, reader.readInt());

		// The whole stream lives in a single file for the session.
		assertEquals(1, pageFiles("xquery-shared-pages"));
		// The context hands out the one service it built, so the session ends through any lookup.
		m_engine.getInternalContext().getPageService().end(session.getUniqueId());
		assertEquals(0, pageFiles("xquery-shared-pages"));
	}

	@Test
	void aBlockIsPagedOutAndBackAndATransientSessionEndsWithItsFile() throws Exception
	{
		final PageSession session = m_service.begin();
		// block is written out and back is the buffer it is read into; both are the same size from
		// the engine's allocator.
		final Buffer block = m_engine.getBufferAllocator().getCharBufferAllocator().acquire(4096);
		final Buffer back = m_engine.getBufferAllocator().getCharBufferAllocator().acquire(4096);
		for (int i = 0; i < block.length(); i++)
		{
			// The repeating alphabet makes a page read back from the wrong place show up as a
			// mismatch.
			block.getArray()[block.getOffset() + i] = (char) ('a' + i % 26);
		}
		final PageKey key = m_service.page(session, block);
		assertEquals(block.toString(), m_service.retrieve(session, key, back).toString());
		// A block shorter than a page, last in the file, is read back too.
		final Buffer small = new DefaultBufferAllocator().acquire(10);
		"abcdefghij".getChars(0, 10, small.getArray(), small.getOffset());
		final PageKey shortKey = m_service.page(session, small);
		// back still holds 4096 characters from the earlier read, and only the first 10 come from
		// small, so just those are compared.
		assertEquals("abcdefghij", m_service.retrieve(session, shortKey, back).toString().substring(0, 10));
		block.release();
		back.release();

		// Both blocks of the transient session share one file.
		assertEquals(1, pageFiles("xquery-transient-pages"));
		// Ending a transient session by the session object deletes its file.
		m_service.end(session);
		assertEquals(0, pageFiles("xquery-transient-pages"));
	}
}
