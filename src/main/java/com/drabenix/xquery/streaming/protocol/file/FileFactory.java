/*
 * Creates File objects for one protocol and reports its name and full prefix, which are used when
 * building document URIs.
 */
package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.xquery.QueryRuntime;

import java.io.File;

public interface FileFactory
{
	File create(String pathname);
	
	File create(String pathname, QueryRuntime rt);
	
	File create(File parent, String child, QueryRuntime rt);
	
	boolean isFileProtocol();
	
	String getProtocol();
	
	String getProtocolFullPrefix();
}
