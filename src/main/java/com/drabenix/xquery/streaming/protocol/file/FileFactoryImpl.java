package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.internal.BaseContext;

import java.io.File;

public class FileFactoryImpl implements FileFactory
{
	public File create(String pathname)
	{
		// The runtime comes from BaseContext, but the two-argument create ignores it.
		return create(pathname, BaseContext.getContext());
	}
	
	public File create(String pathname, QueryRuntime rt)
	{
		return new File(pathname.startsWith("/") ? pathname : "/" + pathname);
	}
	
	public File create(File parent, String child, QueryRuntime rt)
	{
		return new File(parent, child);
	}
	
	public boolean isFileProtocol()
	{
		return true;
	}
	
	public String getProtocol()
	{
		return "file";
	}
	
	public String getProtocolFullPrefix()
	{
		return "file://";
	}
}
