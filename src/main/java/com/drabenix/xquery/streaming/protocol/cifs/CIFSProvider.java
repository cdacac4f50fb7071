/*
 * Defines the operations needed on one CIFS resource: metadata queries, listing of entries and
 * shares, reading through an input stream, and closing. Each instance is tied to the CIFSURI
 * returned by getURI.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface CIFSProvider
{
	public final static int  LOG_LEVEL_OFF = 0x00;
	public final static int  LOG_LEVEL_ERROR = 0x01;
	public final static int  LOG_LEVEL_DEBUG = 0x02;
	
	public int getFileSize() throws IOException;
	public boolean isHidden();
	public boolean isReadOnly();
	public boolean canRead();
	public boolean exists();

	public Date getLastUpdatedTime();
	public boolean isDirectory();
	public String[] list() throws TLException;
	public InputStream getInputStream() throws Exception;
	public void close();
	
	public CIFSURI getURI();
	public String getContentType();
	public String[] listShares() throws TLException;
}
