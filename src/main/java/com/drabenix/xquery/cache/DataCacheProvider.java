package com.drabenix.xquery.cache;

import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.util.buffer.CharBufferAllocator;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 *	A handler for reading, writing and evicting data from a cache.
 */
public interface DataCacheProvider<Handle> {

	/**
	 * Gains access to the data cache.
	 * @param queryRuntime The execution environment for the query using this stream.
	 * @param properties The properties used to access the cached data.
	 * @param content The contents of a file to cache whose content exists in memory.
	 * @param name The System ID identifying the location of the data.
	 * @param size The size of the data to be cached. If <= 0 then it is ignored.
	 * @param modified The last modified date of the data. If <= 0 then it is ignored.
	 * @return An InputStream for accessing the data. May be null if the data does not exist.
	 * @throws IOException An error occurred creating the stream. Typically an error that occurs
	 * during create or population of the cache.
	 */
	InputStream getStream(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name, long size, XSDateTime modified) throws IOException;
	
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
	Reader getReader(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name, long size, XSDateTime modified) throws IOException;
	
	/**
	 * Caches the data associated with the given stream and generate a new stream that provides the data cached.
	 * @param queryRuntime The execution environment for the query using this stream.
	 * @param properties The properties used to access the cached data.
	 * @param content The contents of a file to cache whose content exists in memory.
	 * @param name The identity uniquely represented by the data. If not valid to cache, null is valid.
	 * @param toCache The data to be copied to the cache and the stream replaced.
	 * @return The stream to use for continued processing. May be the same instance as the given stream.
	 * @throws IOException An error occurred creating the stream. Typically an error that occurs
	 * during create or population of the cache.
	 */
	InputStream cache(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name, InputStream toCache, ByteArrayReference buffer) throws IOException;
	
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
	Reader cache(QueryRuntime queryRuntime, PropertyAccessor properties, CharArrayReference content, CharArrayReference name, Reader toCache, CharArrayReference buffer) throws IOException;
	
	/**
	 * Clears the cache of all actively managed content visible to the given {@link QueryRuntime}.
	 * <p>It is possible that all content within the cache cannot be removed if active content is held and/or being managed
	 * by another {@link QueryRuntime}.</p>
	 * @param queryRuntime The {@link QueryRuntime} used to access the cache.
	 */
	void clear(QueryRuntime queryRuntime);
	
	/** Gains access to the byte buffer allocator used. */
	ByteBufferAllocator getByteBufferAllocator();
	
	/** Gains access to the char buffer allocator used. */
	CharBufferAllocator getCharBufferAllocator();
	
	/**
	 * Completes the processing for use of the cache.
	 * <p>Any handle associated with this is no longer valid.</p>
	 * @param handle The handle provided by the cache.
	 * @param success The status of the operation: true=completed, false=interrupted.
	 */
	void release(Handle handle, boolean success);
	
	/**
	 * Invalidates the provided handle, including all data associated with it. This can be called
	 * before {@link #release(Object, boolean)} but it must be called if it is invalidated.
	 * @param handle The handle to be invalidated.
	 */
	void invalidate(Handle handle);
	
	/**
	 * Flushes the provided buffer to be cached.
	 * @param handle The handle for the data to be cached.
	 * @param buffer The buffer to be cached.
	 * @param length The number of items within the buffer to be cached.
	 */
	void flush(Handle handle, ArrayReference buffer, int length);
}
