package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import jcifs.Config;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/** 
 * The JCIFSProvider is a wrapper around getting the file/share data from JCIFS.
 */ 

public class JCIFSProvider implements CIFSProvider
{
	private CIFSURI 				m_CIFSURI;
	private SmbFile 				m_smbFile;
	/**
	 * Set by getInputStream and released by close().
	 */
	private InputStream				m_inputStream;
	
	/**
	 * Assigned in the static initializer before any instance exists.
	 */
	private static Log m_log = null;
	//////////////////////////////////////////////////////////////////////////////
	//                                                                          //
	// Constructor                                                              //
	//                                                                          //
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs an instance of JCIFSProvider.
	 */ 

	public JCIFSProvider(CIFSURI uri)
	{
		m_CIFSURI = uri;
		m_inputStream = null;
		// A malformed SMB URL is rethrown as IllegalArgumentException, so every constructed
		// provider holds an SmbFile.
		try
		{
			m_smbFile = new SmbFile(m_CIFSURI.toSmbString());
		} catch (MalformedURLException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("JCIFSProvider() Error:" + e);
			throw new IllegalArgumentException(e);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//                                                                          //
	// JCIFS wrapper methods                                                    //
	//                                                                          //
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the length of the file denoted by this abstract pathname.
	 * @return The length of the file, cast to int. 
	 */
	public int getFileSize() throws IOException
	{
		return (int)m_smbFile.length();
	}
	
	/**
	 * Tests whether the file named by this object is hidden.
	 * @return true if and only if the file specified by this abstract pathname exists and is hidden. false otherwise. 
	 */
	public boolean isHidden()
	{
		boolean hidden =  false;
		try
		{
			hidden = m_smbFile.isHidden();
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isHidden Error:" + e);
		}
		return hidden;
	}

	/**
	 * Tests whether the file named by this object is write protected. 
	 * @return True if and only if the file represented by this object is write protected. 
	 */
	public boolean isReadOnly()
	{
		boolean ro =  false;
		try
		{
			// Derived as not writable, so an error yields false, not true.
			ro = !m_smbFile.canWrite();
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isReadOnly Error:" + e);
		}
		return ro;
	}

	/**
	 * Tests whether the file denoted by this abstract pathname is readable. 
	 * @return true if and only if the file specified by this abstract pathname exists and can be read by the application; false otherwise. 
	 */
	public boolean canRead()
	{
		boolean canRead =  false;
		try
		{
			canRead = m_smbFile.canRead();
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("canRead Error:" + e);
		}
		return canRead;
	}

	/**
	 * Tests whether the file or directory denoted by this abstract pathname exists. 
	 * @return true if and only if the file or directory denoted by this abstract pathname exists; false otherwise. 
	 */
	public boolean exists()
	{
		// exists() declares no checked exception, so authentication and host failures are wrapped
		// in RuntimeException around a TLIOException.
		try
		{
			return m_smbFile.exists();
		}
		catch (SmbAuthException e) // catching missing/invalid credentials on the smb file/host/share name
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("exists Error:" + e);
			
			throw new RuntimeException(new TLIOException(QueryIOException.unauthorizedAccess(null, m_CIFSURI.toString(), "NTLM", m_CIFSURI.getHost().toString())));
		}
		catch (SmbException e)
		{
			// SmbAuthException is caught above. Here the NT status and the root cause are checked
			// so auth statuses and unknown hosts still get the same errors.
			if (m_log.isLoggingEnabledForError())
				m_log.error("exists Error:" + e);
			
			if (isAuthFailedStatus(e.getNtStatus())) 
				throw new RuntimeException(new TLIOException(QueryIOException.unauthorizedAccess(null, m_CIFSURI.toString(), "NTLM", m_CIFSURI.getHost().toString())));
			if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException)
				throw new RuntimeException(new TLIOException(QueryIOException.unknownHost(m_smbFile.getServer())));
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the time that the file represented by this abstract pathname was
	 * last modified.
	 * @return A Date value representing the time the file was last modified, or the Date of the epoch "Thu Jan 01 00:00:00 GMT 1970" if an I/O error occurs. 
	 */
	public Date getLastUpdatedTime()
	{
		long time = 0;
		try
		{
			time = m_smbFile.lastModified();
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("getLastUpdatedTime Error:" + e);
		}
		return new Date(time);
	}
	
	/**
	 * Tests whether the file denoted by this abstract pathname is a directory.
	 * @return true if and only if the file denoted by this abstract pathname exists and is a directory; false otherwise. 
	 */
	public boolean isDirectory()
	{
		boolean isDir =  false;
		try
		{
			isDir = m_smbFile.isDirectory();
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isDirectory Error:" + e);
		}
		return isDir;
	}
	
	/**
	 * Returns an array of strings naming the files and directories in the directory denoted by this abstract pathname. 
	 * @return An array of strings naming the files and directories in the directory denoted by this abstract pathname. 
	 * @throws TLException if JCIFS reports an error.
	 */
    public String[] list() throws TLException
	{
    	String[] match = null;
		try
		{
			match = m_smbFile.list();
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("list Error:" + e);
			
			// Unlike listShares, an authentication failure here is reported as a plain user error
			// carrying the NT status.
			throw QueryException.userError("NtStatus:" + e.getNtStatus() + " " + e.getMessage());
		}
		
		return match;
	}
	
	/**
	 * Returns an input stream for reading a file on share folder from the specified resource.
	 * @return a new input stream.
	 */
	public InputStream getInputStream() throws Exception
	{
		try
		{
			// Directories and shares are rejected before a stream is requested. SmbException from
			// this check is an IOException and is logged and rethrown below.
			if (!m_smbFile.isFile())
			{
				m_inputStream = null;	
				
				if (m_log.isLoggingEnabledForError())
					m_log.error("getInputStream: " + m_smbFile.getName() +  " is not a valid file name.");
				
				throw new Exception("getInputStream" + m_smbFile.getName() +  " is not a valid file name.");
			}
			m_inputStream = m_smbFile.getInputStream();
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("getInputStream Error:" + e);
			throw e;
		}
		return m_inputStream;
	}
	
	/**
	 * Closes this input stream and releases any system resources associated with the stream.
	 */
	public void close()
	{
		try
		{
			// Cleared after closing, so a second close() does nothing.
			if (m_inputStream != null)
			{
				m_inputStream.close();
				m_inputStream = null;
			}
		}
		catch (IOException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("close Error:" + e);
		}
	}
	
	/**
	 * Returns CIFSURI.
	 * @return CIFSURI.
	 */
	public CIFSURI getURI()
	{
		return m_CIFSURI;
	}

	/**
	 * Returns the MIME type of this SmbFile or null if the type is unknown.
	 */
	public String getContentType()
	{
		String contentType = null; 
		try
		{
			contentType = m_smbFile.getContentType();
			// try to determine by extension if the contentType is not determined
			if (contentType == null)
			{
				// a period can be the last character of a filename
				int index = m_smbFile.getPath().lastIndexOf('.');
				// A trailing dot leaves an empty extension, which the length check rejects.
				if (index > 0)
				{
					String ext = m_smbFile.getPath().substring(index+1);
					// Only 2 to 5 characters are looked up: "xml" and "html" are, "c" and "backup"
					// are not.
					if (ext != null && ext.length() > 1 && ext.length() < 6)
					{
						CharArrayReference ct = ContentType.getContentType(new CharString(ext));
						if (ct != null)
							contentType = ct.toString();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure leaves null, meaning the type is unknown.
			if (m_log.isLoggingEnabledForError())
				m_log.error("getContentType Error:" + e);
		}

		return contentType;
	}

	/**
	 * Returns the names of the host's shares, leaving out administrative shares
	 * whose names end in '$' (IPC$, ADMIN$, C$, ...).
	 */
	@Override
	public String[] listShares() throws TLException
	{
		String[] shares = null;
		try
		{
			shares = m_smbFile.list(new JCIFSShareNameFilter());
		}
		catch (SmbAuthException e)	// catching missing/invalid credentials on the smb file/host/share name
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("listShares Error:" + e);
			throw QueryIOException.unauthorizedAccess(null, m_CIFSURI.toString(), "NTLM", m_CIFSURI.getHost().toString());
		}
		catch (SmbException e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("listShares Error:" + e);
			if (isAuthFailedStatus(e.getNtStatus()))
				throw QueryIOException.unauthorizedAccess(null, m_CIFSURI.toString(), "NTLM", m_CIFSURI.getHost().toString());
			else
				throw QueryException.userError("NtStatus:" + e.getNtStatus() + " " + e.getMessage());
		}
		return shares;
	}
	//////////////////////////////////////////////////////////////////////////////
	//                                                                          //
	// Static methods                                                           //
	//                                                                          //
	//////////////////////////////////////////////////////////////////////////////

	static 
	{
		// The JCIFS settings are process-wide and must be in place before the first SmbFile is
		// built.
		m_log = CIFSProviderFactory.getLog();
		setjcifsProperties();
	}
		
	//////////////////////////////////////////////////////////////////////////////
	//                                                                          //
	// Private Methods                                                          //
	//                                                                          //
	//////////////////////////////////////////////////////////////////////////////
	private static void setjcifsProperties()
	{
		// These values apply to every SmbFile created in this JVM, not only to this provider.
		Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
		Config.setProperty("jcifs.smb.lmCompatibility", "0");
		Config.setProperty("jcifs.resolveOrder", "DNS, LMHOSTS, WINS, BCAST");
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
	}
	
	/**
	 * NT status codes that exists() and listShares() map to unauthorized access.
	 */
	private boolean isAuthFailedStatus(int e)
	{
		return  e == 0xC000005E || // no logon servers
				e == 0xC000006D || // logonfailure
				e == 0xC00000CA || // network access denied
				e == 0xC00000DF || // STATUS_NO_SUCH_DOMAIN
				e == 0xC0000064 || // account doesn't exist 
				e == 0xC000006A;   // bad password
	}
}
