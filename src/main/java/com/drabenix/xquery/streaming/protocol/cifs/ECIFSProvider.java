/*
 * Gives file and directory access over CIFS shares through a native library that is loaded and
 * initialised once per class. Each instance is bound to one CIFSURI. Attribute queries go through
 * getFileAttrs, which opens a share handle, has native code fill a cached five-element int array,
 * then closes the share again. Reads open the share and the file lazily on the first
 * readShareFolderFile call and advance an int offset, so reads are sequential. close releases both
 * handles and drops the cached attributes, so the next attribute query fetches them again.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ECIFSProvider implements CIFSProvider
{
	private CIFSURI 	m_CIFSURI;
	private long 		m_shareFolderHandle;
	private long 		m_shareFolderFileHandle;
	/**
	 * Byte position of the next native read; reset to 0 when the file is opened and advanced by
	 * each read's count.
	 */
	private int 		m_fileOffset;
	/**
	 * Attribute cache, null until getFileAttrs fills it; the index constants below give each
	 * slot's meaning.
	 */
	private int[] 		m_fileAttrs;
	/**
	 * True only when the library loaded and native initialisation succeeded; every native path
	 * checks it first.
	 */
	private static boolean 	isLoaded = false;
	private static Log 	m_log = null;

	private static final int FILE_SIZE_FILE_ATTR_INDEX = 0;
	private static final int IS_HIDDEN_FILE_ATTR_INDEX = 1;
	private static final int LAST_UPDATE_TIME_FILE_ATTR_INDEX = 2;
	private static final int IS_READ_ONLY_FILE_ATTR_INDEX = 3;
	private static final int IS_DIR_FILE_ATTR_INDEX = 4;
	private static final int TOTAL_FILE_ATTRS = 5;
	
	private static final int EC__SUCCESS = 0;
	/**
	 * Result codes written by openShareFolderNative into its out-array; openShareFolder treats the
	 * two non-success codes as an authentication failure.
	 */
	private static final int EC__TERM_BADPASSWD = 0xFFFFFEC9;
	private static final int EC__TERM_STATUS = 0xFFFFFECC;
	
	public ECIFSProvider(CIFSURI uri)
	{
		m_CIFSURI 			= uri;
		m_shareFolderHandle 		= 0;
		m_shareFolderFileHandle 	= 0;
		m_fileOffset 			= 0;
		m_fileAttrs 			= null;
	}

	/**
	 * Catching Error lets a failed library load leave isLoaded false instead of failing class
	 * initialisation.
	 */
	static
	{
		try
		{
			m_log = CIFSProviderFactory.getLog();
			System.loadLibrary("tlcifs");
			isLoaded = initCifs (0);

		} 
		catch (Error e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("CIFS Error:" + e);
		} 
	}
	
	public static boolean isLoaded()
	{
		return isLoaded;
	}
	
	public int getFileSize() throws IOException
	{
		// Stays 0 when the library is not loaded or the share could not be opened, because the
		// attribute cache then stays null.
		int size = 0;
		try
		{
			getFileAttrs();
			if (m_fileAttrs != null)
				size = m_fileAttrs[FILE_SIZE_FILE_ATTR_INDEX];
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("getFileSize Error:" + e);
			throw e;
		}
		return size;
	}
	
	public boolean isHidden()
	{
		boolean isHidden = false;
		try
		{
			getFileAttrs();
			if (m_fileAttrs != null)
				isHidden = (m_fileAttrs[IS_HIDDEN_FILE_ATTR_INDEX] == 1);
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isHidden Error:" + e);
		}
		return isHidden;
	}
	
	public boolean isReadOnly()
	{
		boolean isReadOnly = false;
		try
		{
			getFileAttrs();
			if (m_fileAttrs != null)
				isReadOnly = (m_fileAttrs[IS_READ_ONLY_FILE_ATTR_INDEX] == 1);
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isReadOnly Error:" + e);
		}
		return isReadOnly;
	}
	
	public boolean canRead()
	{
		boolean canRead = false;
		try
		{
			// Readability is judged only by existence; the RuntimeException that exists raises on
			// I/O failure is logged here and yields false.
			canRead = exists();
		}
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("canRead Error:" + e);
		}
		return canRead;
	}
	
	public boolean exists()
	{
		try
		{
			// Existence is inferred from a nonzero size or timestamp, so a file with size 0 and
			// time 0 reads as missing; I/O errors are rethrown unchecked.
			return (getFileSize() > 0 || getLastUpdatedTimeInMilli() > 0);
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("exists Error:" + e);
			throw new RuntimeException(e);
		}
	}
	
	public Date getLastUpdatedTime()
	{
		// When attributes are unavailable the time is 0, giving a Date at the epoch.
		return new Date(getLastUpdatedTimeInMilli());
	}
	
	public boolean isDirectory()
	{
		boolean isDir = false;
		try
		{
			getFileAttrs();
			if (m_fileAttrs != null)
				isDir = (m_fileAttrs[IS_DIR_FILE_ATTR_INDEX] == 1);
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isDirectory Error:" + e);
		}
		return isDir;
	}
	
	public String[] list() throws TLException
	{
		String[] match = null;
		
		try
		{
			getFileAttrs();
			// Returns null unless the library is loaded and the URI is a directory; a fresh share
			// handle is needed because getFileAttrs closed its own.
			if (isLoaded() && isDirectory())
			{
				openShareFolder();
				if (m_shareFolderHandle != 0)
				{
					match = getDirectoryListNative(replaceForwardSlash(m_CIFSURI.getDirectory().toString()), m_shareFolderHandle);
					closeShareFolder();
				}
			}
		} 
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("getDirectoryList Error:" + e);
			// A TLIOException from openShareFolder is unwrapped to its TLException; any other
			// failure becomes a user error carrying the exception text.
			throw (e instanceof TLIOException) ? (TLException) ((TLIOException) e).getTLException() : QueryException.userError(e.toString());
		}
		return match;
	}
	
	public InputStream getInputStream() throws Exception
	{
		return new CIFSBinaryStream(this);
	}
	
	public void close()
	{
		// The file handle is closed first because its native close also takes the share handle.
		closeShareFolderFile();
		closeShareFolder();

		m_fileAttrs = null;
	}

	public CIFSURI getURI()
	{
		return m_CIFSURI;
	}

	public int readShareFolderFile(byte[] buffer, int bytesToRead) throws IOException
	{
		int bytesRead = 0;
		
		// The first read lazily opens share and file; later reads reuse both until close. If
		// either open fails without throwing, the handle stays 0 and the read returns 0.
		if (m_shareFolderFileHandle == 0)
		{
			openShareFolder();
			openShareFolderFile();
		}

		if (m_shareFolderFileHandle != 0)
		{
			bytesRead = readShareFolderFileNative(m_shareFolderHandle, m_shareFolderFileHandle, buffer, bytesToRead, m_fileOffset);
			// Each read continues where the last stopped: after two 4096-byte reads, the third
			// starts at offset 8192.
			m_fileOffset += bytesRead;
		}
		
		return bytesRead;
	}

	public String getContentType()
	{
		return null;
	}
	
	public String[] listShares() throws TLException
	{
		return null;
	}
	
	private static native boolean initCifsNative(int flags);
	
	private static native boolean uninitCifsNative();
	
	private static native long openShareFolderNative(String domain, String host, String user, String pass, String share, int[] ec);
	
	private static native void closeShareFolderNative(long shareHandle);

	private static native long openShareFolderFileNative(String path, String fileFilter, long shareFolderHandle);

	private static native int readShareFolderFileNative(long shareFolderHandle, long fileHandle, byte[] buffer, int bytesToRead, int offset);

	private static native long closeShareFolderFileNative(long shareFolderHandle, long fileHandle);

	private static native void readShareFolderFileAttrNative(String path, String fileFilter, long shareFolderHandle, int[] fileAttrs, int fileAttrLen);

	private static native String[] getDirectoryListNative(String path, long shareHandle);

	/**
	 * Clears the loaded flag on failure; the static initialiser also assigns the returned value.
	 */
	private static boolean initCifs(int flags)
	{
		boolean success = initCifsNative(flags);
		if (!success)
			isLoaded = false;

		return success;
	}

	/**
	 * Clears the loaded flag only when native shutdown reports success.
	 */
	private static boolean uninitCifs()
	{
		boolean success = uninitCifsNative();
		if (success)
			isLoaded = false;

		return success;
	}

	private void openShareFolder() throws IOException
	{
		if (isLoaded())
		{
			// One-element array used as an out-parameter that the native open fills with its
			// result code.
			int [] resultCode = {EC__SUCCESS};
			// Locking the factory class serialises native share opens across all provider
			// instances.
			synchronized (CIFSProviderFactory.class)
			{
				m_shareFolderHandle = openShareFolderNative((m_CIFSURI.getDomain() != null) ?  m_CIFSURI.getDomain().toString() : null,
			             m_CIFSURI.getHost().toString(),
			             (m_CIFSURI.getUserName() != null) ?  m_CIFSURI.getUserName().toString() : null,
			             (m_CIFSURI.getPassword() != null) ? m_CIFSURI.getPassword().toString() : null,
			             m_CIFSURI.getShare().toString(),
			             resultCode);
			} 
		
			// Any other failure code returns silently with a zero handle, which callers check
			// before using it.
			if (m_shareFolderHandle == 0 && (resultCode[0] == EC__TERM_BADPASSWD || resultCode[0] == EC__TERM_STATUS))
				throw new TLIOException(QueryIOException.unauthorizedAccess(null, m_CIFSURI.toString(), "NTLM", m_CIFSURI.getHost().toString()));
		}
	}

	private void closeShareFolder()
	{
		try
		{
			if (m_shareFolderHandle != 0)
				closeShareFolderNative(m_shareFolderHandle);
		}
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("closeShareFolder Error:" + e);
		}
		finally 
		{
			// Resetting in finally keeps a failed close from leaving a stale handle behind.
			m_shareFolderHandle = 0;
		}
	}

	private void openShareFolderFile()
	{
		// Opens the file only when a share is open, and rewinds the offset so reading starts at
		// the beginning of the file.
		if (m_shareFolderHandle != 0)
		{
			m_shareFolderFileHandle = openShareFolderFileNative(replaceForwardSlash(m_CIFSURI.getDirectory().toString()),
					                                            m_CIFSURI.getFile().toString(),
					                                            m_shareFolderHandle);	
			m_fileOffset =  0;
		}
	}
	
	private void getFileAttrs() throws IOException
	{
		try
		{
			if (isLoaded())
			{
				// Attributes are fetched once and reused until close clears them.
				if (m_fileAttrs == null)
				{
					openShareFolder();
					if (m_shareFolderHandle != 0)
					{
						m_fileAttrs = new int[TOTAL_FILE_ATTRS];

						String dir = null;
						// "." targets the directory itself; with no file name or a wildcard file
						// such as "*.xml", the attributes come from the directory rather than a
						// file.
						String fileName = ".";

						if (m_CIFSURI.getFile() == null || m_CIFSURI.getFile().length() <= 0 || m_CIFSURI.usesWildcards())
						{
							dir = m_CIFSURI.getDirectory().toString();
						}
						else
						{
							dir = m_CIFSURI.getDirectory().toString();
							fileName = m_CIFSURI.getFile().toString();
						}
						
						readShareFolderFileAttrNative(replaceForwardSlash(dir),
								                      fileName,
								                      m_shareFolderHandle,
								                      m_fileAttrs,
								                      m_fileAttrs.length);
						// The share is released at once, so attribute queries hold no open handle
						// afterwards.
						closeShareFolder();
					}	
				}
			}
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("getFileAttrs Error:" + e);
			throw e;
		}
	}

	/**
	 * Returns the date that the file was last modified, as number of milliseconds since the epoch.
	 * 
	 * @return a long value representing the date that the file was last modified, as number of milliseconds since the epoch. 
	 */

	private long getLastUpdatedTimeInMilli()
	{
		long time = 0;
		try
		{
			getFileAttrs();			
			if (m_fileAttrs != null)
				time = m_fileAttrs[LAST_UPDATE_TIME_FILE_ATTR_INDEX] * 1000L;
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("getLastUpdatedTimeInMilli Error:" + e);
		}
		return time;
	}

	private void closeShareFolderFile()
	{
		try
		{
			if (m_shareFolderFileHandle != 0)
				closeShareFolderFileNative(m_shareFolderHandle, m_shareFolderFileHandle);
		}
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("closeShareFolderFile Error:" + e);
		}
		finally 
		{
			m_shareFolderFileHandle = 0;
		}
	}

	/**
	 * Native paths use backslashes, so "dir/sub" becomes "dir\sub".
	 */
	private static String replaceForwardSlash(String obj)
	{
		return obj.replace("/","\\");
	}

}
