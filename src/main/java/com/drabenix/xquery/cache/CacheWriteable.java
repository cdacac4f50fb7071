package com.drabenix.xquery.cache;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;

import java.io.IOException;

/**
 * A sink for buffered data being written to the cache, with begin and close bracketing the writes.
 */
public interface CacheWriteable {

	/**
	 * Writes an entry into the cache. If an exception occurs, it handles it and trys best effort to alleviate it.
	 * @param buffer The buffer to be cached and/or replayed.
	 * @param length The length of the buffer to be cached.
	 */
	void write(ByteArrayReference buffer, int length) throws IOException;
	
	/**
	 * Writes an entry into the cache. If an exception occurs, it handles it and trys best effort to alleviate it.
	 * @param buffer The buffer to be cached and/or replayed.
	 * @param length The length of the buffer to be cached.
	 */
	void write(CharArrayReference buffer, int length) throws IOException;
	
	/**
	 * Notification that writing has been completed.
	 * @param exception The IOException that occurred during writing. A null value indicates successful completion.
	 */
	void close(IOException exception);
	
	void begin() throws IOException;

}
