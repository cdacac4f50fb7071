package com.drabenix.xquery.cache.filesystem;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.util.buffer.CharBufferAllocator;
import com.drabenix.util.cache.LRUCache;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.cache.AsynchronousCacheWriter;
import com.drabenix.xquery.cache.CacheMetaData;
import com.drabenix.xquery.cache.DataCacheProvider;
import com.drabenix.xquery.cache.DataCacheReader;
import com.drabenix.xquery.cache.DataCacheStream;
import com.drabenix.xquery.internal.XQueryBufferAllocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements the <code>DataCacheProvider</code> interface and
 * provides the ability to cache data on the local file system.
 *
 */
public class FileSystemDataCacheProvider implements DataCacheProvider<FileSystemHandle>
{
	// This is the base directory in the system temporary directory under
	// which cache files will be placed. Each file will be associated with a
	// URL and the Category so this tree will allow URLs to be placed in
	// directories according to the Category and the hash code of the URL.
	private final File m_base;
	private final LRUCache<String, FileSystemHandle> m_cache;

	private XQueryBufferAllocator m_allocator;
	private AsynchronousCacheWriter m_asyncWriter;

	// Singleton
	private final static FileSystemDataCacheProvider INSTANCE = new FileSystemDataCacheProvider();

	/**
	 * This method checks to see if the cache has an input stream for the
	 * specified URL.
	 * @param runtime The runtime engine for the query that is caching data
	 * @param accessor An object used to retrieve the TTL and HTTP URL
	 * @param category The category under which to check for cached data.
	 * @param key The key used to identify the cached data
	 * @param timeout The timeout after which we will stop checking if another thread is writing the cache file
	 * @param time An object used to return the last modified time
	 *
	 * @return The input stream that has the contents of the cached data or
	 *         null if the data is not in the cache.
	 */
	public InputStream getStream(QueryRuntime runtime, PropertyAccessor accessor, CharArrayReference category, CharArrayReference key, long timeout, XSDateTime time) throws IOException
	{
		InputStream stream = null;
		FileSystemHandle handle = newHandle(runtime, category, key, false);

		// If we have a cache file and it has not expired and we can acquire
		// a read lock on the file.
		if (handle != null && !handle.hasExpired(accessor)
				&& handle.readLock(timeout))
		{
			// The read lock taken above is released when the returned stream is closed; if
			// getStream fails it returns null and the lock is released here.
			stream = handle.getStream(time);
			if (stream == null)
			{
				handle.releaseReadLock();
			}
		}
		return stream;
	}

	/**
	 * This method checks to see if the cache has a reader for the
	 * specified URL.
	 * @param runtime The runtime engine for the query that is caching data
	 * @param accessor An object used to retrieve the TTL and HTTP URL
	 * @param category The category under which to check for cached data.
	 * @param key The key used to identify the cached data
	 * @param timeout The timeout after which we will stop checking if another thread is writing the cache file
	 * @param time An object used to return the last modified time
	 *
	 * @return The reader that has the contents of the cached data or
	 *         null if the data is not in the cache.
	 */
	public Reader getReader(QueryRuntime runtime, PropertyAccessor accessor, CharArrayReference category, CharArrayReference key, long timeout, XSDateTime time) throws IOException
	{
		Reader reader = null;
		FileSystemHandle handle = newHandle(runtime, category, key, false);

		// If we have a cache file and it has not expired and we can acquire
		// a read lock on the file.
		if (handle != null && !handle.hasExpired(accessor)
				&& handle.readLock(timeout))
		{
			reader = handle.getReader(time);
			if (reader == null)
			{
				handle.releaseReadLock();
			}
		}
		return reader;
	}

	/**
	 * This method stores the supplied data in the cache under the specified
	 * category and key.
	 *
	 * @param runtime An instance of the <code>QueryRuntime</code>
	 * @param accessor An object used to retrieve the TTL and HTTP URL
	 * @param category The category under which to cache the data
	 * @param key The key used to index the cached data
	 * @param stream The input stream with the data we want to cache
	 * @param buffer A staging buffer used to store data as it is cached
	 *
	 * @return An input stream that caches the data as it is read, or the
	 *         original stream if for example the lock cannot be obtained.
	 */
	public InputStream cache(QueryRuntime runtime, PropertyAccessor accessor, CharArrayReference category, CharArrayReference key, InputStream stream, ByteArrayReference buffer) throws IOException
	{
		// If the handle cannot be obtained or the meta data cannot be
		// obtained, we will return the original stream.
		FileSystemHandle handle = newHandle(runtime, category, key, true);
		CacheMetaData metaData = (handle != null) ? handle.getMetaData() : null;
		if (metaData != null)
		{
			// Update the attributes of the meta data with the settings from
			// the property accessor.
			metaData.update(accessor);
		}
		// Metadata that is expired after the update is not cached, and the write lock taken by
		// newHandle is released again.
		if (metaData != null && !metaData.hasExpired(accessor))
		{
			stream = new DataCacheStream<FileSystemHandle>(this, handle, stream, buffer);
		}
		else if (handle != null)
		{
			handle.releaseWriteLock();
		}
		return stream;
	}

	/**
	 * This method stores the supplied data in the cache under the specified
	 * category and key.
	 *
	 * @param runtime An instance of the <code>QueryRuntime</code>
	 * @param accessor An object used to retrieve the TTL and HTTP URL
	 * @param category The category under which to cache the data
	 * @param key The key used to index the cached data
	 * @param reader The reader with the data we want to cache
	 * @param buffer A staging buffer used to store data as it is cached
	 *
	 * @return A reader that caches the data as it is read, or the original
	 *         reader if for example the lock cannot be obtained.
	 */
	public Reader cache(QueryRuntime runtime, PropertyAccessor accessor, CharArrayReference category, CharArrayReference key, Reader reader, CharArrayReference buffer) throws IOException
	{
		// If the handle cannot be obtained or the meta data cannot be
		// obtained, we will return the original reader.
		FileSystemHandle handle = newHandle(runtime, category, key, true);
		CacheMetaData metaData = (handle != null) ? handle.getMetaData() : null;
		if (metaData != null)
		{
			// Update the attributes of the meta data with the settings from
			// the property accessor.
			metaData.update(accessor);
		}
		if (metaData != null && !metaData.hasExpired(accessor))
		{
			reader = new DataCacheReader<FileSystemHandle>(this, handle, reader, buffer);
		}
		else if (handle != null)
		{
			handle.releaseWriteLock();
		}
		return reader;
	}

	/**
	 * This method is used to clear all the cache contents. It will remove all
	 * of the cache files as well as clearing the in memory references to the
	 * cache files.
	 *
	 * @param runtime An instance of the runtime engine
	 */
	public void clear(QueryRuntime runtime)
	{
		// In-memory handles are dropped first so later lookups build new handles for the files
		// about to be deleted.
		m_cache.clear();
		File[] files = m_base.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				FileSystemDataCacheProvider.delete(file);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.DataCacheProvider#getByteBufferAllocator()
	 */
	public ByteBufferAllocator getByteBufferAllocator()
	{
		return m_allocator.getByteBufferAllocator();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.DataCacheProvider#getCharBufferAllocator()
	 */
	public CharBufferAllocator getCharBufferAllocator()
	{
		return m_allocator.getCharBufferAllocator();
	}


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.DataCacheProvider#release(java.lang.Object, boolean)
	 */
	public void release(FileSystemHandle handle, boolean write)
	{
		if (write)
		{
			// A handle that was being written is finished by the
			// asynchronous writer.
			m_asyncWriter.end(handle);
		}
		else
		{
			handle.releaseReadLock();
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.DataCacheProvider#invalidate(java.lang.Object)
	 */
	public void invalidate(FileSystemHandle handle)
	{
		// This handle is no longer valid so we need to ensure we stop
		// tracking it.
		handle.invalidate();
		// Dropping the map entry makes the next lookup for this key build a new handle and lock
		// object.
		m_cache.remove(handle.getURLAsString());
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.DataCacheProvider#flush(Object, ArrayReference, int)
	 */
	public void flush(FileSystemHandle handle, ArrayReference data, int length)
	{
		m_asyncWriter.enqueue(handle, data, length);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.OptionalComponent#initialize(com.drabenix.xquery.XQueryEngine)
	 */
	public void initialize(XQueryEngine engine) throws TLException
	{
		m_allocator = engine.getBufferAllocator();
		m_asyncWriter = new AsynchronousCacheWriter(engine);
	}

	/**
	 * This method is used to obtain a reference to this singleton
	 * @return A reference to the singleton instance
	 */
	public static FileSystemDataCacheProvider getInstance()
	{
		return INSTANCE;
	}

	/**
	 * This method returns the handle for the specified category and key,
	 * creating it if needed. When a write handle is requested, null is
	 * returned if the write lock cannot be acquired.
	 */
	protected FileSystemHandle newHandle(QueryRuntime runtime, CharArrayReference category, CharArrayReference key, boolean write) throws IOException
	{
		FileSystemHandle handle;

		// To ensure that each instance of the LockFile for a particular
		// cache file is unique and that locks can be acquired between
		// threads using the same cache file, we hold a map of the "keys" to
		// the associated file.

		// We do this even before the file is created because new instances
		// of LockFile may be created if this is the first time we are
		// creating a CacheHandle
		String key2 = category + ":" + key;
		synchronized (m_cache)
		{
		handle = m_cache.get(key2);
		if (handle == null)
		{
			// Note that even though this does result in creating a File
			// reference this will also ensure that the path into which the
			// cache file will be written exists.
			File file = makeFile(category, key);
			if (file != null)
			{
				// Each handle is built and stored only once per key while it stays in the map, so
				// all threads share one LockFile and its monitor for wait and notify.
				m_cache.put(key2, (handle = new FileSystemHandle(key2, runtime, file)));
			}
			else if (runtime.getSystemLog().isLoggingEnabledForError())
			{
				runtime.getSystemLog().error("Failed to create cache file for " + category + ", " + key + ".");
			}
		}
		}

		// If we want a write lock to create the handle.
		if (handle != null && write && !handle.writeLock(10000))
		{
			handle = null;
		}
		return handle;
	}

	/**
	 * This method is used to obtain the File instance that will be used to
	 * cache the data associated with the specified Category and URL. Note
	 * that this method will also ensure that the path into which the cache
	 * file will be written exists.
	 *
	 * @param category The category of the cached data
	 * @param key The key that identifies the cached data
	 * @return The File that will hold the cache data
	 */
	private File makeFile(CharArrayReference category, CharArrayReference key)
	{
		File file = null;

		String path = key.toString();
		int hash = path.hashCode();
		// Note that we use the category to subdivide individual caches so
		// that they have a better chance of not tripping over each other and
		// we also avoid having too many files in one directory.
		File base = new File(m_base, category.toString());
		// The four hash bytes give four directory levels, each named 0 to 255. For a hash of
		// 0x01020304 the bucket is category/1/2/3/4.
		File one = new File(base, String.valueOf((hash >> 24) & 0xff));
		File two = new File(one, String.valueOf((hash >> 16) & 0xff));
		File three = new File(two, String.valueOf((hash >> 8) & 0xff));
		File bucket = new File(three, String.valueOf(hash & 0xff));

		// Note that this will create all of the directories indicated above.
		if (bucket.exists() || bucket.mkdirs())
		{
			String uri = "";
			try
			{
				// URL encoding turns path separators and other reserved characters into escapes,
				// so the key becomes a single file name.
				uri = URLEncoder.encode(path, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				assert (false) : "UTF-8 is always supported.";
			}
			// To work on windows and just to be consistent we will ensure
			// that the file name is always 255 characters or less.
			if (uri.length() > 255)
			{
				uri = FileSystemDataCacheProvider.md5(uri);
			}
			file = new File(bucket, uri);
		}
		return file;
	}

	/**
	 * This method is used to create a MD-5 has of the supplied string.
	 *
	 * @param string The string to hash
	 * @return An ASCII hex representation of the MD-5 hash value
	 */
	private static String md5(String string)
	{
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			assert (false) : "MD-5 must be supported.";
		}
		// Each char is hashed as two bytes, high byte first, which is UTF-16BE for chars and not
		// the UTF-8 of the encoded name.
		for (int i = 0, n = string.length(); i < n; i++)
		{
			char ch = string.charAt(i);
			md5.update((byte) (ch >> 8));
			md5.update((byte) (ch & 0xFF));
		}
		byte[] result = md5.digest();
		StringBuilder hash = new StringBuilder();
		for (int i = 0; i < result.length; i++)
		{
			byte b = result[i];
			// Each digest byte becomes two hex digits, high nibble first, so the 16-byte digest
			// yields 32 characters.
			hash.append(CharacterConstants.HEX_CHARACTERS[(b & 0xF0) >> 4]);
			hash.append(CharacterConstants.HEX_CHARACTERS[(b & 0x0F)]);
		}
		return hash.toString();
	}

	/**
	 * This is private constructor that ensures no one constructs instances of
	 * this class.
	 */
	private FileSystemDataCacheProvider()
	{
		m_base = new File(System.getProperty("java.io.tmpdir"), "datacache");
		// At most 65536 handles are tracked in memory; an evicted key gets a new handle and a new
		// LockFile on its next use.
		m_cache = new LRUCache<String, FileSystemHandle>(65536);

		// If we need to create the directory we will and if we fail to do
		// so, we will print a message.
		if (!m_base.exists() && !m_base.mkdirs())
		{
			// Failure is only printed; makeFile later retries mkdirs for each bucket.
			System.out.println("[FileSystemDataCacheProvider::<init>]: failed to establish base " + "cache directory.");
		}
	}

	/**
	 * This method is used to delete the specified file. If the file is a
	 * directory, all it's files and subdirectories will be recursively
	 * deleted
	 *
	 * @param file The file to delete
	 */
	private static void delete(File file)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					FileSystemDataCacheProvider.delete(child);
				}
			}
		}
		// Children are deleted first because a directory can only be removed once it is empty.
		file.delete();
	}
}
