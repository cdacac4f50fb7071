/*
 * Presents a CIFS resource through the java.io.File API by handing its queries to a CIFSProvider
 * obtained from CIFSProviderFactory for the resource's CIFSURI. Each constructor resolves its path
 * to a CIFSURI and then picks the provider. The parent/child constructor first probes the target
 * so that directories get a trailing slash. Listing methods take the provider's raw names,
 * percent-encode them and build child CIFSFile objects against this one, passing on the same
 * QueryRuntime and FilesetNetworkInfo. Path, name and parent answers come from the provider's URI,
 * not from the string given to the File superclass.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Emulates a java.io.File for CIFS
 */
public class CIFSFile extends File
{
	/**
	 * Set by every constructor and used by almost every method. The URI it holds is what getPath,
	 * getName and getParent work from.
	 */
	private CIFSProvider m_CIFSProvider;
	/**
	 * Stays null when the instance is built from a CIFSURI alone, so children and parents created
	 * from such an instance are parsed with a null runtime.
	 */
	private QueryRuntime m_queryRuntime = null;
	private FilesetNetworkInfo m_fileSetNetworkInfo = null;
	private static Log m_log = null;
	/**
	 * The log is fetched once, at class load. An Error thrown by the context lookup is swallowed,
	 * and the field then stays null.
	 */
	static
	{
		try
		{
			m_log = BaseContext.getContext().getSystemLog();
		}
		catch (Error e)
		{
		}
	}

	public CIFSFile(CIFSURI uri)
	{
		super(uri.toString());
		m_fileSetNetworkInfo = uri.getNetworkInfo();
		m_CIFSProvider = CIFSProviderFactory.getCIFSProvider(uri);
	}
	
	/**
	 * Parses the path with the given runtime and network info. A MalformedURLException from
	 * parsing reaches the caller, while the listing methods turn such failures into null.
	 */
	public CIFSFile(String path, QueryRuntime queryRuntime, FilesetNetworkInfo fileSetNetworkInfo) throws MalformedURLException
	{
		super(path);
		m_queryRuntime = queryRuntime;
		m_fileSetNetworkInfo = fileSetNetworkInfo;
		CIFSURI uri = CIFSURIFactory.parse(path, m_queryRuntime, m_fileSetNetworkInfo);
		m_CIFSProvider = CIFSProviderFactory.getCIFSProvider(uri);
	}

	/**
	 * Constructs a <code>CIFSFile</code> instance from a parent 
	 * File instance and a child path name.
	 * @param parent the parent <code>File</code> instance for this file
	 * @param childPath the path name of this file
	 */
	public CIFSFile(CIFSFile parent, String childPath, QueryRuntime queryRuntime,
					FilesetNetworkInfo  fileSetNetworkInfo) throws MalformedURLException
	{
		super(parent, childPath);
		m_queryRuntime = queryRuntime;
		m_fileSetNetworkInfo = fileSetNetworkInfo;
		String path = childPath;
		if (parent != null)
		{
			// A child given as a full URI has the parent's full prefix stripped. It is then joined
			// to the parent directory, with one doubled slash removed. For example, a directory
			// string ending in dir/ and a child /a.txt join to .../dir/a.txt.
			String parent_prefix = parent.getURI().getFullPrefix(true).toString();
			if (childPath.startsWith(parent_prefix))
			{
				// Parent prefix is removed.
				childPath = childPath.substring(parent_prefix.length());
			}
			if (parent.getURI().getURIDirectoryWithoutRecursion().toString().endsWith("/") &&
					childPath.startsWith("/"))
			{
				childPath = childPath.substring("/".length());
			}
			path = parent.getURI().getURIDirectoryWithoutRecursion().toString() + childPath;
		}
			
		// The probe returns 1 for a file and 0 for a directory. Only a confirmed file, or an
		// unprobeable child name containing a dot such as report.xml, keeps its path unchanged.
		int ret = CheckForDirectoryOrFile(path);
		// If the ret is -1, no provider could be created for the path,
		// so the presence of a '.' character in the child name decides
		// whether it is treated as a File.
		if (ret == 1 || (ret == -1 && childPath.indexOf('.') != -1))
		{
			m_CIFSProvider = CIFSProviderFactory.getCIFSProvider(CIFSURIFactory.parse(path, m_queryRuntime, m_fileSetNetworkInfo));
		}
		else
		{
			// Directory paths are given a trailing slash before parsing, so a name like
			// .../share/data is parsed as .../share/data/.
			if (!path.endsWith("/"))
				path += '/';
			m_CIFSProvider = CIFSProviderFactory.getCIFSProvider(CIFSURIFactory.parse(path, m_queryRuntime, m_fileSetNetworkInfo));
		}
	}

	/**
	 * Constructs a <code>CIFSFile</code> instance from a parent 
	 * File instance and a child path name.
	 * @param childPath the path name of this file
	 * @param parent the parent <code>File</code> instance for this file
	 */
	public CIFSFile(String childPath, CIFSFile parent, QueryRuntime queryRuntime, FilesetNetworkInfo  fileSetNetworkInfo) throws MalformedURLException
	{
		this(parent, childPath, queryRuntime, fileSetNetworkInfo);
	}

	/**
	 * Returns null instead of throwing when the provider fails. The listing methods below pass
	 * that null on unchanged.
	 */
	public String[] list()
	{
		try
		{
			return m_CIFSProvider.list();
		}
		catch (TLException tle)
		{
			return null;
		}
	}
	
	/**
	 * Raw names are percent-encoded because the child constructor parses them as part of a URI.
	 * Any exception while building children, even for one entry, makes the whole result null.
	 */
	public CIFSFile[] listFiles()
	{
		try
		{
			String[] fileNames = list();
			if (fileNames == null)
				return null;
			int length = fileNames.length;
			CIFSFile[] files = new CIFSFile[length];
			for (int i = 0; i < length; i++)
			{
				files[i] = new CIFSFile(URI.encodeFully(fileNames[i], false).toString(), this, m_queryRuntime, m_fileSetNetworkInfo);
			}
			return files;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The FileFilter is given fully built children. A null filter accepts every entry.
	 */
	public File[] listFiles(FileFilter fileFilter)
	{
		try
		{
			String[] fileNames = list();
			if (fileNames == null)
				return null;
			ArrayList<File> files = new ArrayList<File>();
			for (int i = 0; i < fileNames.length; i++)
			{
				File file = new CIFSFile(URI.encodeFully(fileNames[i], false).toString(), this, m_queryRuntime, m_fileSetNetworkInfo);
				if (fileFilter == null || fileFilter.accept(file))
					files.add(file);
			}
			return files.toArray(new File[0]);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The FilenameFilter sees this directory and the raw, unencoded name. Only names it accepts
	 * are turned into CIFSFile children.
	 */
	public File[] listFiles(FilenameFilter filenameFilter)
	{
		try
		{
			String[] fileNames = list();
			if (fileNames == null)
				return null;
			ArrayList<File> files = new ArrayList<File>();
			for (int i = 0; i < fileNames.length; i++)
			{
				if (filenameFilter == null || filenameFilter.accept(this, fileNames[i]))
				{
					files.add(new CIFSFile(URI.encodeFully(fileNames[i], false).toString(), this, m_queryRuntime, m_fileSetNetworkInfo));
				}
			}
			return (File[])files.toArray(new CIFSFile[0]);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A null filter returns the unfiltered array itself, not a copy.
	 */
	public String[] list(FilenameFilter filenameFilter)
	{
		String[] fileNames = list();
		if (fileNames == null || filenameFilter == null)
			return fileNames;
			
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 0; i < fileNames.length; i++)
		{
			if (filenameFilter.accept(this, fileNames[i]))
			{
				files.add(fileNames[i]);
			}
		}
		return files.toArray(new String[0]);
	}

	public boolean isHidden()
	{
		return m_CIFSProvider.isHidden();
	}

	/**
	 * Converts the provider's Date to epoch milliseconds.
	 */
	public long lastModified()
	{
		return m_CIFSProvider.getLastUpdatedTime().getTime();
	}

	/**
	 * Directories report 0, and so does any failure. A failure is logged at error level.
	 */
	public long length()
	{
		long ret = 0;
		try
		{
			if (!m_CIFSProvider.isDirectory())
				ret = m_CIFSProvider.getFileSize();
		}
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("length Error:" + e);
		}
		return ret;
	}
	
	public boolean canRead()
	{
		return m_CIFSProvider.canRead();
	}

	/**
	 * Returns true only when the resource exists and is not read-only. A missing resource or an
	 * exception gives false.
	 */
	public boolean canWrite()
	{
		boolean ret = false;
		try
		{
			if (m_CIFSProvider.exists())
				ret = !m_CIFSProvider.isReadOnly(); 
		}
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("canWrite Error:" + e);
		}
		return ret;
	}
	
	public boolean exists()
	{
		return m_CIFSProvider.exists();
	}

	public boolean isDirectory()
	{
		return m_CIFSProvider.isDirectory();
	}

	/**
	 * Returns true only for an existing resource that is not a directory. Any exception gives
	 * false and is logged.
	 */
	public boolean isFile()
	{
		boolean ret = false;
		try
		{
			if (!m_CIFSProvider.isDirectory())
				ret = m_CIFSProvider.exists();
		}
		catch (Exception e)
		{
			if (m_log.isLoggingEnabledForError())
				m_log.error("isFile Error:" + e);
		}
		return ret;
	}

	/**
	 * For a directory, the name is the segment between the last two slashes of its directory
	 * string. For example, /share/docs/ gives docs. A string with fewer than two slashes gives an
	 * empty name. Files use the URI's file part.
	 */
	public String getName()
	{
		CIFSURI uri = m_CIFSProvider.getURI();
		String ret = "";
		if (m_CIFSProvider.isDirectory())
		{
			String dir = uri.getDirectory().toString();
			int index = dir.lastIndexOf("/");
			if (index != -1)
			{
				int tempIndex= dir.lastIndexOf("/", index - 1);
				if (tempIndex != -1)
				{
					ret = dir.substring(tempIndex + 1, index);
				}
			}
		}
		else
		{
			ret = uri.getFile().toString();
		}
			
		return ret;
	}

	/**
	 * Returns the same URI string as getPath, with no resolution against a local filesystem.
	 */
	public String getAbsolutePath()
	{
		return getPath();
	}	
	
	public String getCanonicalPath() throws IOException
	{
		return getPath();
	}	
	
	public String getParent()
	{
		String ret = "";
		String path = getPath();
		int len = path.lastIndexOf("/");
		if (len != -1)
		{
			if (isDirectory())
				len = path.lastIndexOf("/", len - 1);
			if (len != -1)
				ret = path.substring(0, len + 1);
		}
		return ret;
	}

	/**
	 * Parses the parent path again to build a new CIFSFile. Returns null when the parent path is
	 * empty or fails to parse; a parse failure is also logged.
	 */
	public CIFSFile getParentCifsFile()
	{
		CIFSFile ret = null;
		try
		{
			String parent =getParent();
			if (parent != null && parent.length() != 0)
				ret = new CIFSFile(CIFSURIFactory.parse(parent, m_queryRuntime, m_fileSetNetworkInfo));
		}
		catch (MalformedURLException e)
		{
			Log log = CIFSProviderFactory.getLog();
			if (log.isLoggingEnabledForError())
				log.error("CIFS Error:" + e);
		}
		return ret;
	}

	/**
	 * Overrides the path stored by File with the provider URI's string, so the result includes any
	 * trailing slash added for a directory.
	 */
	public String getPath()
	{
		return getURI().toString();
	}
	
	public CIFSURI getURI()
	{
		return m_CIFSProvider.getURI();
	}
	
	public String getContentType()
	{
		return m_CIFSProvider.getContentType();
	}

	public CIFSProvider getProvider()
	{
		return m_CIFSProvider;
	}

	public String[] listShares(String username, String password)
		throws TLException
	{
		return m_CIFSProvider.listShares();
	}

	/**
	 * Appends to fileList, creating it when null, and returns it. A null context means this
	 * directory is listed. The filter only decides whether an entry is added, so with recurse set
	 * the method still descends into directories the filter rejects. Parse failures become a
	 * user-error QueryException, and a TLException is rethrown unchanged.
	 */
	public ArrayList<CIFSFile> listFilesAndDirectory(ArrayList<CIFSFile> fileList, CIFSFile context,
													boolean recurse, CIFSFileDateFilter filter)
		throws TLException
	{
		try
		{
			if (fileList == null)
				fileList = new ArrayList<CIFSFile>();
			String[] files = context == null ? m_CIFSProvider.list() :
										context.getProvider().list();
			if (files == null)
				return fileList;
			int length = files.length;
			for (int i = 0; i < length; i++)
			{
				CIFSFile file = new CIFSFile(URI.encodeFully(files[i], false).toString(),
											context == null ? this : context, m_queryRuntime, m_fileSetNetworkInfo);
				boolean accept = true;
				if (filter != null)
					accept = filter.accept(file);
				if (accept)
					fileList.add(file);
				if (recurse && file.isDirectory())
				{
					fileList = listFilesAndDirectory(fileList, file, recurse, filter);
				}
			}
			return fileList;
		}
		catch (MalformedURLException e)
		{
			throw QueryException.userError(e.getMessage());
		}
		catch (TLException tle)
		{
			throw tle;
		}
	}

	// Name of a directory is its last path segment; a file uses its file name
	public String getNameForService()
	{
		CIFSURI uri = m_CIFSProvider.getURI();
		String ret = "";
		if (m_CIFSProvider.isDirectory())
		{
			String dir = uri.getDirectory().toString();
			int index = dir.lastIndexOf('/');
			if (index != -1)
			{
				int tempIndex= dir.lastIndexOf('/', index - 1);
				if (tempIndex != -1)
				{
					ret = dir.substring(tempIndex + 1, index);
				}
			}
		}
		else
		{
			ret = uri.getFile().toString();
		}
		return ret;
	}

	// For a directory, the path of its parent directory; otherwise the file's directory
	public String getPathForService()
	{
		String ret = "";
		String path = m_CIFSProvider.getURI().getDirectory().toString();
		ret = path;
		if (m_CIFSProvider.isDirectory())
		{
			// For a directory, the slash that ends the last segment is skipped. For example,
			// /share/docs/ becomes /share/.
			int len = path.lastIndexOf('/');
			if (len != -1)
			{
				len = path.lastIndexOf('/', len - 1);
				if (len != -1)
					ret = path.substring(0, len + 1);
			}
		}
		return ret;
	}
	
	/**
	 * Builds a provider that is used only for the directory check and then discarded. Any
	 * exception, including a parse failure, leaves the result at -1.
	 */
	private int CheckForDirectoryOrFile(String child)
	{
		int ret = -1;
		try
		{
			CIFSProvider provider = CIFSProviderFactory.getCIFSProvider(CIFSURIFactory.parse(child, m_queryRuntime, m_fileSetNetworkInfo));
			if (provider.isDirectory())
				ret = 0;
			else
				ret = 1;
		}
		catch (Exception e)
		{
		}
		return ret;
	}
}
