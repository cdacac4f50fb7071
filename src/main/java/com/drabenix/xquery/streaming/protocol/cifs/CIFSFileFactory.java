package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.streaming.protocol.file.FileFactory;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import java.io.File;

public class CIFSFileFactory implements FileFactory
{
	FilesetNetworkInfo m_fileSetNetworkInfo = null;
	
	public CIFSFileFactory(FilesetNetworkInfo fileSetNetworkInfo)
	{
		m_fileSetNetworkInfo = fileSetNetworkInfo;
	}
	
	/**
	 * Uses the runtime of the current base context.
	 */
	public File create(String pathname)
	{
		return create(pathname, BaseContext.getContext());
	}
	
	public File create(String pathname, QueryRuntime queryRuntime)
	{
		try
		{
			// The path is encoded before parsing; failures are logged and give null, so callers
			// must check for null.
			return new CIFSFile(URI.encodeFully(pathname, false).toString(), queryRuntime, m_fileSetNetworkInfo);
		}
		catch (Exception e)
		{
			Log log = CIFSProviderFactory.getLog();
			if (log.isLoggingEnabledForError())
				log.error("CIFS Error:" + e);
		}
		return null;
	}
	
	public File create(File parentFile, String childPathName, QueryRuntime queryRuntime)
	{
		try
		{
			// The parent must be a CIFSFile; any other File fails the cast and, like other errors,
			// returns null after logging.
			return new CIFSFile((CIFSFile)parentFile, childPathName, queryRuntime, m_fileSetNetworkInfo);
		}
		catch (Exception e)
		{
			Log log = CIFSProviderFactory.getLog();
			if (log.isLoggingEnabledForError())
				log.error("CIFS Error:" + e);
		}
		return null;
	}

	/**
	 * Marks these files as remote, not local file system files.
	 */
	public boolean isFileProtocol()
	{
		return false;
	}
	
	/**
	 * Returns the protocol supported by this access method
	 * @return the protocol supported by this access method
	 */
	public String getProtocol()
	{
		return "cifs";
	}

	/**
	 * Returns the full URI prefix for the protocol supported by this access method
	 * @return the full URI prefix for the protocol supported by this access method
	 */
	public String getProtocolFullPrefix()
	{
		return "cifs://";
	}
}
