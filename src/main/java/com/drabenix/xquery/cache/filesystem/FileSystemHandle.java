package com.drabenix.xquery.cache.filesystem;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.NullReader;
import com.drabenix.util.io.RandomAccessOutputStream;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheHandle;
import com.drabenix.xquery.cache.CacheMetaData;
import com.drabenix.xquery.cache.CacheWriteable;
import com.drabenix.xquery.cache.StreamClosedException;
import com.drabenix.xquery.streaming.protocol.file.RandomAccessFileStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * This class provides an implementation of the <code>CacheWriteable</code>
 * interface. It is responsible for populating a cache file associated with a
 * URL. Note that the meta data header is reserved when the cache file is
 * opened and a reference to this handle is maintained while the cache
 * contents are updated. Since the meta data header is reserved at the
 * beginning of the cache file, it is possible to populate the complete cache
 * file and then update the meta data header when the cache file is closed.
 *
 */
class FileSystemHandle implements CacheHandle, CacheWriteable
{
	// This is the key under which this cache is stored
	private final String m_urlAsString;
	// This is used to track locks associated with the cache file
	private final LockFile m_lock;
	// This is the file that will store the cached data
	private final File m_file;
	// The stream used to write the data
	private RandomAccessOutputStream m_output;
	// The writer used to write the data
	private Writer m_writer;

	private final CacheMetaData m_cacheMetaData;

	/**
	 * The constructor for this class.
	 *
	 * @param urlAsString The key under which this cache entry is stored
	 * @param runtime An instance of the runtime engine
	 * @param file The cache file to populate
	 * @throws IOException
	 */
	FileSystemHandle(String urlAsString, QueryRuntime runtime, File file) throws IOException
	{
		assert (urlAsString != null);
		assert (file != null);

		// Initialize the local state
		m_urlAsString = urlAsString;
		m_file = file;
		m_cacheMetaData = new CacheMetaData(this);
		// Configure the lock object
		m_lock = new LockFile(runtime, m_file.getAbsolutePath() + ".lock");
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#hasExpired(PropertyAccessor)
	 */
	public boolean hasExpired(PropertyAccessor accessor)
	{
		return m_cacheMetaData.hasExpired(accessor);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#getMetaData()
	 */
	public CacheMetaData getMetaData()
	{
		return m_cacheMetaData;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheReadable#read(com.drabenix.xquery.cache.CacheMetaData)
	 */
	public void read(CacheMetaData metaData) throws IOException
	{
		if (m_file.exists() && m_file.isFile())
		{
			FileInputStream stream = null;
			try
			{
				metaData.read(stream = new FileInputStream(m_file));
			}
			finally
			{
				IO.close(stream);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheWriteable#begin()
	 */
	public void begin() throws IOException
	{
		// Open the output stream
		m_output = new RandomAccessOutputStream(m_file);
		// Initialize the output stream
		m_writer = new OutputStreamWriter(m_output, "UTF-16LE");
		// Write the current meta data into the file
		m_cacheMetaData.write(m_output);
		// Position the stream
		m_output.seek(CacheMetaData.size());
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheWriteable#write(ByteArrayReference, int)
	 */
	public void write(ByteArrayReference data, int length) throws IOException
	{
		if (m_output != null)
		{
			m_output.write(data.getArray(), data.getOffset(), length);
		}
		else
		{
			throw new StreamClosedException();
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheWriteable#write(CharArrayReference, int)
	 */
	public void write(CharArrayReference data, int length) throws IOException
	{
		if (m_output != null)
		{
			m_writer.write(data.getArray(), data.getOffset(), length);
			// Flushing after each write keeps the writer's buffered chars from landing after close
			// seeks back to rewrite the header.
			m_writer.flush();
		}
		else
		{
			throw new StreamClosedException();
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheWriteable#close(IOException)
	 */
	public void close(IOException caught)
	{
		boolean success = true;
		IOException exception = caught;
		// If no error occurred during processing
		if (exception == null && m_cacheMetaData != null)
		{
			try
			{
				// Seek to the beginning of the file
				if (m_output != null)
				{
					m_output.seek(0);
				}
				// Rewrite the meta data with the new statistics
				m_cacheMetaData.write(m_output);
			}
			catch (IOException ex)
			{
				exception = ex;
			}
		}
		IO.close(m_output);
		m_output = null;
		// If an error occurred the partial cache file is removed
		if (exception != null)
		{
			// A cache file left after any failure would be read as valid data, so it is deleted
			// before the write lock is released.
			success = m_file.delete();
			assert(success) : "Failed to delete cache file.";
		}
		releaseWriteLock();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#getURLAsString()
	 */
	public final String getURLAsString()
	{
		return m_urlAsString;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#delete()
	 */
	public boolean delete()
	{
		// Attempt to delete the file, if it can be deleted then we can
		// delete the lock file, otherwise we do not delete the lock file.
		return m_file.delete() && m_lock.delete();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#readLock(long)
	 */
	public boolean readLock(long timeout)
	{
		// A missing data file fails fast, with no lock file created or touched.
		return (m_file.exists() && m_lock.acquireReadLock(timeout));
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#releaseReadLock()
	 */
	public void releaseReadLock()
	{
		m_lock.releaseReadLock();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheWriteable#writeLock(long)
	 */
	public boolean writeLock(long timeout)
	{
		return m_lock.acquireWriteLock(timeout);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheWriteable#releaseWriteLock()
	 */
	public void releaseWriteLock()
	{
		m_lock.releaseWriteLock();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.CacheHandle#invalidate()
	 */
	public final void invalidate()
	{
		if (m_file != null && m_file.exists())
		{
			m_file.delete();
		}
		if (m_lock != null && m_lock.exists())
		{
			m_lock.delete();
		}
	}
	
	/**
	 * This method is used to obtain an <code>InputStream</code> that may be
	 * used to read the cached contents. Note that since the caller already
	 * holds a read lock that we do not apply an additional lock to the cache
	 * file.
	 *
	 * @param time An object to receive the last modified time
	 * @return The <code>InputStream</code> from which the cached data may be
	 *         read
	 */
	final InputStream getStream(XSDateTime time)
	{
		RandomAccessFileStream stream = null;
		try
		{
			stream = new RandomAccessCacheStream(m_file, m_lock);
			// If needed we populate the meta data, otherwise we skip past it.
			if (!m_cacheMetaData.isPopulated())
			{
				// Metadata is read from the stream head only once per handle; afterwards the
				// header is skipped by seeking.
				m_cacheMetaData.read(stream);
			}
			else
			{
				stream.seek(CacheMetaData.size());
			}
		}
		catch (IOException e)
		{
			if (stream != null)
			{
				IO.close(stream);
			}
			stream = null;
		}
		// If we created a stream and the caller is interested then we return
		// the time at which this file was last modified.
		if (stream != null && time != null)
		{
			time.attach(m_file.lastModified());
		}
		return stream;
	}

	/**
	 * This method is used to obtain a <code>Reader</code> that may be
	 * used to read the cached contents. Note that since the caller already
	 * holds a read lock that we do not apply an additional lock to the cache
	 * file.
	 *
	 * @param time An object to receive the last modified time
	 * @return The <code>Reader</code> from which the cached data may be
	 *         read
	 */
	final Reader getReader(XSDateTime time)
	{
		RandomAccessFileStream stream = null;;
		try
		{
			stream = new RandomAccessCacheStream(m_file, m_lock);
			// If needed we populate the meta data, otherwise we skip past it.
			if (!m_cacheMetaData.isPopulated())
			{
				m_cacheMetaData.read(stream);
			}
			else
			{
				stream.seek(CacheMetaData.size());
			}
		}
		catch (IOException e)
		{
			if (stream != null)
			{
				IO.close(stream);
			}
			stream = null;
		}
		// If we created a stream and the caller is interested then we return
		// the time at which this file was last modified.
		if (stream != null && time != null)
		{
			time.attach(m_file.lastModified());
		}
		Reader reader;
		try
		{
			// A failed open above leaves stream null, in which case null is returned, as getStream
			// does.
			reader = (stream != null) ? new InputStreamReader(stream, "UTF-16LE") : null;
		}
		catch (UnsupportedEncodingException e)
		{
			assert (false) : "UTF-16LE should always be available.";
			reader = NullReader.getInstance();
		}
		return reader;
	}
	
	/**
	 * This method writes the supplied meta data into the cache file and
	 * copies it into the meta data instance associated with this handle.
	 *
	 * @param metaData The object used to update the meta data
	 */
	final void update(CacheMetaData metaData) throws IOException
	{
		RandomAccessOutputStream output = null;
		try
		{
			// Only the header at the file start is overwritten; cached content after it is left as
			// is.
			output = new RandomAccessOutputStream(m_file);
			metaData.write(output);
			m_cacheMetaData.copy(metaData);
		}
		finally
		{
			IO.close(output);
		}
	}
}
