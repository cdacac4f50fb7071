package com.drabenix.xquery.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data cache parsers keep their output in (the PDF parser, compressed CIFS entries): the engine's
 * start-up hooks the file-system provider in; data read through a caching stream is written to a
 * cache file and served from it until the source document changes or the entry expires.
 */
class DataCacheTest
{
	/**
	 * Every key below carries System.nanoTime(), so entries from earlier runs under this category
	 * never collide.
	 */
	private static final CharString CATEGORY = new CharString("cache/test");
	private static XQueryEngine s_engine;
	private static QueryRuntime s_runtime;

	@BeforeAll
	static void start() throws Exception
	{
		s_engine = new XQueryEngine();
		s_engine.initialize();
		s_engine.startup();
		s_runtime = DefaultSystemContext.getInstance();
	}

	@AfterAll
	static void stop()
	{
		// Re-enables the shared cache in case a test left it disabled, before the engine shuts
		// down.
		DataCache.getInstance().enable(true);
		s_engine.shutdown();
	}

	/** A source document last updated, and expiring, at the given times (0: none). */
	private static PropertyAccessor document(final long lastUpdate, final long expires)
	{
		return new PropertyAccessor() {
			public void getProperty(TypedValue value, QName property)
			{
				final long time = property.equals(InputSequenceProperties.EXPIRES) ? expires
					: property.equals(InputSequenceProperties.LAST_UPDATE_TIME) ? lastUpdate : 0;
				// An empty value stands for no time. The cast requires the value passed for either
				// time property to be an XSDateTime.
				if (time == 0)
				{
					value.makeEmpty();
				}
				else
				{
					((XSDateTime) value).attach(time);
				}
			}

			public Iterator<PropertyDefinition> getProperties()
			{
				return NO_PROPERTIES;
			}
		};
	}

	private static String readAll(InputStream stream) throws IOException
	{
		// Try-with-resources on the parameter closes the stream even when reading fails.
		try (stream)
		{
			return new String(stream.readAllBytes(), "UTF-8");
		}
	}

	/** Waits for the asynchronous writer to finish the cache file. */
	private static InputStream cached(PropertyAccessor document, CharString key) throws Exception
	{
		InputStream stream = null;
		// Polls at most 100 times, 50 ms apart, so it gives up after about 5 seconds and returns
		// null.
		for (int i = 0; i < 100 && stream == null; i++)
		{
			Thread.sleep(50);
			stream = DataCache.getInstance().getStream(s_runtime, document, CATEGORY, key, 500, null);
		}
		return stream;
	}

	@Test
	void dataReadThroughTheCacheIsServedFromItUntilTheDocumentChanges() throws Exception
	{
		final DataCache cache = DataCache.getInstance();
		final CharString key = new CharString("file:///cached" + System.nanoTime() + ".pdf");
		final long now = System.currentTimeMillis();
		// Last updated a minute ago, with no expiry.
		final PropertyAccessor document = document(now - 60000, 0);
		// Longer than the 16 blocks of 4096 bytes the stream holds before it flushes.
		final String data = "0123456789".repeat(7000);

		// A fresh key has nothing cached yet.
		assertNull(cache.getStream(s_runtime, document, CATEGORY, key, 500, null));
		// The caching stream still yields the source bytes unchanged. 7000 × 10 = 70000 bytes
		// exceeds 16 × 4096 = 65536, so at least one flush happens.
		assertEquals(data, readAll(cache.cache(s_runtime, document, CATEGORY, key,
			new ByteArrayInputStream(data.getBytes("UTF-8")), null)));
		assertEquals(data, readAll(cached(document, key)));
		// A last-update time of now is later than the recorded one, so the entry is no longer
		// served.
		assertNull(cache.getStream(s_runtime, document(now, 0), CATEGORY, key, 500, null));
	}

	@Test
	void expiredOrDisabledCachingPassesTheDataThrough() throws Exception
	{
		final DataCache cache = DataCache.getInstance();
		final long now = System.currentTimeMillis();
		final InputStream source = new ByteArrayInputStream(new byte[] {1});

		final CharString expired = new CharString("file:///expired" + System.nanoTime());
		// An expiry already past makes cache() return the source itself, unwrapped.
		assertSame(source, cache.cache(s_runtime, document(now - 60000, now - 1000), CATEGORY, expired, source, null));
		// The key is not left locked: a fresh document is cached under it afterwards.
		try (InputStream stream = cache.cache(s_runtime, document(now - 60000, 0), CATEGORY, expired, source, null))
		{
			assertNotSame(source, stream);
		}
		// Disabling acts on the singleton shared by every test, so it is undone in finally.
		cache.enable(false);
		try
		{
			final CharString key = new CharString("file:///disabled" + System.nanoTime());
			// Disabled caching hands the source back and stores nothing for the key.
			assertSame(source, cache.cache(s_runtime, document(now, 0), CATEGORY, key, source, null));
			assertNull(cache.getStream(s_runtime, document(now, 0), CATEGORY, key, 500, null));
		}
		finally
		{
			cache.enable(true);
		}
	}
}
