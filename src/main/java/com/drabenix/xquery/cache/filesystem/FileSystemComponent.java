package com.drabenix.xquery.cache.filesystem;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.OptionalComponent;

/**
 * This class implements the <code>OptionalComponent</code> interface so that
 * it may be initialized when instances of the <code>XQueryEngine</code> are
 * created.
 *
 */
public class FileSystemComponent implements OptionalComponent
{
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.OptionalComponent#initialize(com.drabenix.xquery.XQueryEngine)
	 */
	public void initialize(XQueryEngine engine) throws TLException
	{
		// The provider is a single shared instance, so every engine that loads this component
		// re-points its allocator and asynchronous writer to that engine.
		FileSystemDataCacheProvider.getInstance().initialize(engine);
	}
}
