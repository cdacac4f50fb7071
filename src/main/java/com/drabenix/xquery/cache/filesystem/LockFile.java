package com.drabenix.xquery.cache.filesystem;

import com.drabenix.util.io.IO;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * This class implements a class used to read lock a Cache file. This class
 * assumes that the Cache file has an associated file that serves as the
 * read/write lock for readers and writers of the Cache file.
 *
 */
class LockFile extends File
{
	// The log this instance will use to write messages
	private final Log m_log;

	private final byte[] m_bytes;
	// The RandomAccessFile that keeps our lock
	private RandomAccessFile m_ras;

	// Indicates if there is currently a writer
	private int m_write;
	// Indicates the number of readers
	private int m_readers;
	// The timestamp
	private long m_timestamp;
	
	// These are the values associated with the state of writes to the file
	private static final int NO_WRITE = 0x00;
	private static final int ACTIVE_WRITE = 0x01;
	private static final int REQUEST_WRITE = 0x02;

	// 1 hour until a write is considered "failed"
	private static final long WRITE_TIMEOUT = 3600000;

	/**
	 * The constructor for this class.
	 *
	 * @param path The path name for the lock file
	 */
	LockFile(QueryRuntime runtime, String path)
	{
		super(path);

		// Lock record layout: byte 0 write state, bytes 1 to 3 reader count big-endian, bytes 4 to
		// 11 timestamp.
		m_bytes = new byte[12];
		m_log = runtime.getSystemLog();
	}

	/**
	 * This method attempts to acquire a write lock for the resource
	 * represented by this Lock. While the lock is held, no threads or
	 * processes may acquire a read lock.
	 *
	 * @param timeout The timeout to wait to acquire the lock
	 * @return A code indicating if the lock was acquired or if we have timed
	 *         out
	 */
	final synchronized boolean acquireWriteLock(long timeout)
	{
		long now = System.currentTimeMillis();
		boolean success = false;

		try
		{
			// Read the data from the lock file. This will read it if it
			// exists or create it if it does not.
			read(true);
			if (m_write == NO_WRITE)
			{
				// Request the write lock. This will ensure that readers who
				// are currently reading are the only one who will succeed.
				m_ras.seek(0);
				// The REQUEST_WRITE state stops new readers from entering while existing readers
				// drain.
				m_ras.write(REQUEST_WRITE);
				m_ras.seek(4);
				NativeWriter.writeLong(System.currentTimeMillis(), m_bytes, 4);
				m_ras.write(m_bytes, 4, 8);
				// Close the RandomAccessFile so that another thread can get
				// access to the file if necessary
				IO.close(m_ras);
				m_ras = null;
				// Now we wait until there are no more readers before we
				// allow the file to be written.
				do
				{
					// Read the data from the file
					read(true);
					// If there are any readers left, we close the file and
					// wait before looking again.
					if (m_readers != 0)
					{
						IO.close(m_ras);
						m_ras = null;
						// If someone notifies we should be bumped to look again
						try
						{
							// The wait releases this monitor, so releaseReadLock in this process
							// can run and notify.
							this.wait(50);
						}
						catch(InterruptedException e)
						{
							// The operation was interrupted and we should
							// exit.
							break;
						}
						// Now try again
						continue;
					}
					// Now we set the write marker to indicate that this file
					// is being written
					m_ras.seek(0);
					// ACTIVE_WRITE is set only once the reader count has reached zero.
					m_ras.write(ACTIVE_WRITE);
					m_ras.seek(4);
					NativeWriter.writeLong(System.currentTimeMillis(), m_bytes, 4);
					m_ras.write(m_bytes, 4, 8);
					success = true;
					break;
				}
				while ((System.currentTimeMillis() - now) <= timeout);
				if (!success)
				{
					// Clear the write request so readers and later writers are not blocked
					releaseWriteLock();
				}
			}
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
			{
				m_log.error("Error acquiring write lock.", e);
			}
		}
		finally
		{
			IO.close(m_ras);
			m_ras = null;
		}
		return success;
	}

	/**
	 * This method releases a write lock on this resource. This simply clears
	 * the write flag and allows threads using this file to perform reads and
	 * writes according to the typical rules for manipulating them.
	 */
	final synchronized void releaseWriteLock()
	{
		try
		{
			// Create the randomAccessFile instance that this object will use
			// to read and write file date
			m_ras = new RandomAccessFile(this, "rws");
			// Only byte 0 is reset; the reader count and timestamp are kept as they are.
			m_ras.write(NO_WRITE);
			this.notifyAll();
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
			{
				m_log.error("Error releasing write lock.", e);
			}
		}
		finally
		{
			IO.close(m_ras);
			m_ras = null;
		}
	}

	/**
	 * This method is used to acquire a read lock for the lock file. If it
	 * cannot acquire the lock after the specified amount of time, it will
	 * stop trying.
	 *
	 * @param timeout The amount of time to try to acquire a read lock
	 * @return If a read lock was acquired
	 */
	final synchronized boolean acquireReadLock(long timeout)
	{
		long now = System.currentTimeMillis();
		boolean acquired = false;

		try
		{
			// Read the data from the lock file. This will read it if it
			// exists or create it if it does not.
			read(true);
			// Obtain the current value of the time stamp. This is used in
			// determining if the file has been locked out of use for
			// too long.
			long timestamp = m_timestamp;

			// In most cases we will simply get the read lock but write locks
			// may be pending so we wait for them to complete before we do
			// anything
			if (m_write != NO_WRITE)
			{
				// If the write marker is older than the write timeout we
				// will not wait for the read file lock.
				if ((System.currentTimeMillis() - timestamp) > WRITE_TIMEOUT)
				{
					return false;
				}
				// Now check to see if the write request or active write has
				// been done
				while (m_write != NO_WRITE)
				{
					// Close the file so that someone else can open it and
					// giver them a chance to do their write management
					IO.close(m_ras);
					m_ras = null;
					// Now wait briefly before checking again
					try
					{
						// If someone notifies we should be bumped to look again
						this.wait(50);
					}
					catch(InterruptedException e)
					{
						// The operation was interrupted and we should
						// exit.
						break;
					}
					// Now see if we have used up our available time
					if ((System.currentTimeMillis() - now) > timeout)
					{
						break;
					}
					// Read the data again
					read(true);
				}
			}
			// The file is still open only if no write is pending
			if (m_ras != null && m_write == NO_WRITE)
			{
				// Set the flag to indicate we have successfully acquired
				// the read lock
				acquired = true;
				// Now create and write the lock data
				m_readers++;
				// Store the write flag and the new reader count
				m_bytes[0] = NO_WRITE;
				// The reader count is stored in 24 bits, so counts above 16777215 lose their high
				// bits.
				m_bytes[1] = (byte) ((m_readers >> 16) & 0xFF);
				m_bytes[2] = (byte) ((m_readers >> 8) & 0xFF);
				m_bytes[3] = (byte) ((m_readers) & 0xFF);
				// Store the timestamp
				NativeWriter.writeLong(System.currentTimeMillis(), m_bytes, 4);
				// Seek to the position we read and write the new data.
				m_ras.seek(0);
				m_ras.write(m_bytes);
			}
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
			{
				m_log.error("Error acquiring read lock.", e);
			}
		}
		finally
		{
			IO.close(m_ras);
			m_ras = null;
		}
		return acquired;
	}

	/**
	 * This method releases the read lock held for this file. It decrements
	 * the reader count and if all readers are disposed of, it will allow a
	 * write lock to be acquired.
	 */
	final synchronized void releaseReadLock()
	{
		try
		{
			// Read the data from the lock file. This will read it if it
			// exists or create it if it does not.
			read(true);
			// Now we decrement the readers and write the result
			m_readers--;
			// Put them together
			m_bytes[1] = (byte) ((m_readers >> 16) & 0xFF);
			m_bytes[2] = (byte) ((m_readers >> 8) & 0xFF);
			m_bytes[3] = (byte) ((m_readers) & 0xFF);
			m_ras.seek(1);
			m_ras.write(m_bytes, 1, 3);
			// Ensure we give someone with a write lock a chance to acquire it.
			this.notifyAll();
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
			{
				m_log.error("Error releasing read lock.", e);
			}
		}
		finally
		{
			IO.close(m_ras);
			m_ras = null;
		}
	}

	/**
	 * This method is used to ensure that the lock file has been created.
	 *
	 * @throws IOException
	 */
	private void ensure() throws IOException
	{
		if (!this.exists())
		{
			RandomAccessFile ras = null;

			try
			{
				// Get the parent and ensure that we create the parent if it
				// does not exist
				File parent = this.getParentFile();
				// The lock file sits next to the cache file, so its parent is the hash bucket
				// directory.
				if (parent.exists() || parent.mkdirs())
				{
					// If we successfully created the new file then we
					// create our randomaccessfile using the the "rws" mode
					// that means that the file data or metadata must be
					// written synchronously to the underlying storage system
					if (this.createNewFile())
					{
						ras = new RandomAccessFile(this, "rws");
						// Initialize our 12 "bytes" into 0
						Arrays.fill(m_bytes, (byte) 0x00);
						ras.write(m_bytes);		
					}
				}
			}
			catch (IOException e)
			{
				if (m_log.isLoggingEnabledForError())
				{
					m_log.error("Failed to create lock file.", e);
				}
				throw e;
			}
			finally
			{
				IO.close(ras);
			}
		}
	}

	/**
	 * This private method is used to read the 12 bytes of lock data from the
	 * file. If the lock file does not exist, it is created first. Upon
	 * successful completion of this call the write flag, reader count and
	 * timestamp of this lock are updated.
	 *
	 * @param keepOpen If the file should be left open after reading
	 * @throws IOException
	 */
	private void read(boolean keepOpen) throws IOException
	{
		// Ensure that our file and lock file exist
		assert(m_ras == null) : "Someone still has the file open!";
		this.ensure();
		// Establish our local RandomAccessFile
		m_ras = new RandomAccessFile(this, "rws");
		try
		{
			int count = m_ras.read(m_bytes);
			assert(count == m_bytes.length) : "We assume we'll always get the 4 bytes we're owed.";
			// Now assign the write flag
			m_write = m_bytes[0];
			// Now the reader count
			m_readers = ((m_bytes[1] & 0xff) << 16)
					| ((m_bytes[2] & 0xff) << 8)
					| (m_bytes[3] & 0xff);
			// Now the timestamp
			m_timestamp = NativeReader.readLong(m_bytes, 4);
		}
		finally
		{
			if (!keepOpen)
			{
				IO.close(m_ras);
				m_ras = null;
			}
		}
	}
}
