/*
 * Chooses the CIFSProvider implementation from a private static flag. Nothing shown here sets that
 * flag, so JCIFSProvider is returned. isLoaded defers to ECIFSProvider only when the flag is set.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.util.log.Log;
import com.drabenix.xquery.internal.BaseContext;

public class CIFSProviderFactory
{
	private static boolean isECIFS= false;

	public static CIFSProvider getCIFSProvider(CIFSURI uri )
	{
		if (isECIFS)
			return new ECIFSProvider(uri);
		return new JCIFSProvider(uri);
	}

	public static boolean isLoaded()
	{
		if (isECIFS)
			return ECIFSProvider.isLoaded();
		return true;
	}

	public static Log getLog()
	{
		return BaseContext.getContext().getSystemLog();
	}
}
