package com.drabenix.xquery.cache;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableBoolean;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.cache.filesystem.FileSystemDataCacheProvider;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 *	Provides support for cache to provide data that can be accessed multiple times.
 */
public class DataCache {

	/**
	 * Also used as the lock object, so reads and writes of the enabled flag are serialised.
	 */
	private final MutableBoolean m_isEnabled = new MutableBoolean(true);
	private final DataCacheProvider<?> m_provider;
	
	private static final DataCache INSTANCE = new DataCache();
	
	/** Default ctor */
	private DataCache() {
		// One-element array so the anonymous listener can hand back a value; captured locals must
		// be effectively final.
		final DataCacheProvider<?>[] provider = new DataCacheProvider[1];
		XQueryEngine.getDeploymentProperties(new SingletonDeploymentListener<DataCacheProvider<?>>() {
			public String getPrefix() {
				return "datacache.provider.";
			}
			// If several matching properties are reported, the last one seen wins.
			protected void onProperty(String key, DataCacheProvider<?> value) {
				provider[0] = value;
			}
		});
		// With no provider configured, the file-system provider is used, so m_provider is never
		// null after construction.
		if (provider[0] == null) {
			m_provider = FileSystemDataCacheProvider.getInstance();
		}
		else {
			m_provider = provider[0];
		}
	}
	
	/**
	 * Gains access the system data cache.
	 * @return The system data cache.
	 */
	public static DataCache getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Queries the enable state of the cache.
	 * @return True, if caching is enabled, otherwise false.
	 */
	public boolean isEnabled() {
		synchronized(m_isEnabled) {
			// The null check costs little but keeps a disabled or unset provider from being
			// called.
			return (m_provider != null) && m_isEnabled.getBooleanValue();
		}
	}

	/**
	 * Enables or disables the cache. If disabled, calling cache will be a no-op.
	 * @param enable The setting that enables or disables caching.
	 */
	public void enable(boolean enable) {
		synchronized(m_isEnabled) {
			m_isEnabled.setBooleanValue(enable);
		}
	}
	
	/**
	 * Gains access to the data cache.
	 * @param queryRuntime The execution environment for the query using this stream.
	 * @param properties The properties used to access the cached data.
	 * @param name The System ID identifying the location of the data.
	 * @param content The contents of a file to cache whose content exists in memory.
	 * @param size The size of the data to be cached. If <= 0 then it is ignored.
	 * @param modified The last modified date of the data. If <= 0 then it is ignored.
	 * @return An InputStream for accessing the data. May be null if the data does not exist.
	 * @throws IOException An error occurred creating the stream. Typically an error that occurs
	 * during create or population of the cache.
	 */
	public InputStream getStream(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name,
			long size, XSDateTime modified) throws IOException 
	{
		// A null name, or caching switched off, returns null, which callers read as data not
		// cached.
		return isEnabled() && (name != null) ? m_provider.getStream(queryRuntime, properties, content, name, size, modified) : null;
	}
	
	/**
	 * Gains access to the data cache.
	 * @param queryRuntime The execution environment for the query using this reader.
	 * @param properties The properties used to access the cached data.
	 * @param name The System ID identifying the location of the data.
	 * @param content The contents of a file to cache whose content exists in memory.
	 * @param size The size of the data to be cached. If <= 0 then it is ignored.
	 * @param modified The last modified date of the data. If <= 0 then it is ignored.
	 * @return A Reader for accessing the data. May be null if the data does not exist.
	 * @throws IOException An error occurred creating the reader. Typically an error that occurs
	 * during create or population of the cache.
	 */
	public Reader getReader(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name,
			long size, XSDateTime modified) throws IOException 
	{
		return isEnabled() && (name != null) ? m_provider.getReader(queryRuntime, properties, content, name, size, modified) : null;
	}
	
	/**
	 * Caches the data associated with the given stream and generate a new stream that provides the data cached.
	 * @param queryRuntime The execution environment for the query using this stream.
	 * @param properties The properties used to access the cached data.
	 * @param name The identity uniquely represented by the data. If not valid to cache, null is valid.
	 * @param content The contents of a file to cache whose content exists in memory.
	 * @param toCache The data to be copied to the cache and the stream replaced.
	 * @return The stream to use for continued processing. May be the same instance as the given stream.
	 * @throws IOException An error occurred creating the stream. Typically an error that occurs
	 * during create or population of the cache.
	 */
	public InputStream cache(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name, 
			InputStream toCache, ByteArrayReference buffer) throws IOException 
	{
		// When disabled, the caller's stream comes back unchanged, so it can always use the return
		// value.
		return isEnabled() ? m_provider.cache(queryRuntime, properties, content, name, toCache, buffer) : toCache;
	}
	
	/**
	 * Caches the data associated with the given stream and generate a new stream that provides the data cached.
	 * @param queryRuntime The execution environment for the query using this reader.
	 * @param properties The properties used to access the cached data.
	 * @param name The identity uniquely represented by the data. If not valid to cache, null is valid.
	 * @param content The contents of a file to cache whose content exists in memory.
	 * @param toCache The data to be copied to the cache and the stream replaced.
	 * @return The stream to use for continued processing. May be the same instance as the given stream.
	 * @throws IOException An error occurred creating the reader. Typically an error that occurs
	 * during create or population of the cache.
	 */
	public Reader cache(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name, 
			Reader toCache, CharArrayReference buffer) throws IOException 
	{
		// Same rule as the stream form: when disabled, the reader passes through untouched.
		return isEnabled() ? m_provider.cache(queryRuntime, properties, content, name, toCache, buffer) : toCache;
	}
}
