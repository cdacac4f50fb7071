package com.drabenix.xquery.streaming.protocol.cifs;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class JCIFSShareNameFilter implements SmbFilenameFilter
{
	/**
	 * Null names are rejected, as are names ending in "$".
	 */
	@Override
	public boolean accept(SmbFile dir, String name)
	{
		// skip administrative shares, whose names end in $ (i.e. ADMIN$, IPC$, C$, D$, ...)
		if (name != null && !name.endsWith("$"))
		{
			return true;
		}
		return false;
	}
}
