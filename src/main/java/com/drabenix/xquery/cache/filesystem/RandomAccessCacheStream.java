package com.drabenix.xquery.cache.filesystem;

import com.drabenix.xquery.streaming.protocol.file.RandomAccessFileStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class extends the <code>RandomAccessFileStream</code> to include a
 * reference to a lock that must be released when the stream is closed. This
 * allows a cache consumer to issue a close on the stream and the cache to
 * release the read lock in one call.
 *
 */
class RandomAccessCacheStream extends RandomAccessFileStream
{
	// The instance of the lock associated with the stream
	private final LockFile m_lockFile;

	/**
	 * The constructor for this instance.
	 *
	 * @throws FileNotFoundException
	 */
	RandomAccessCacheStream(File file, LockFile lockFile) throws FileNotFoundException
	{
		super(file);
		m_lockFile = lockFile;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.protocol.file.RandomAccessFileStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			// Closing the stream releases the read lock, so a consumer that closes the stream must
			// not also call releaseReadLock.
			if (m_lockFile != null)
			{
				m_lockFile.releaseReadLock();
			}
		}
	}
}
