package com.drabenix.util;

/**
 * A byte buffer that may be shared (reference counted) between its users.
 */
public interface ByteBufferReference extends ByteArrayReference {
	/**
	 * Returns a reference to the same bytes for one more user.
	 */
	ByteBufferReference copyBuffer();

	/**
	 * Returns true while some user holds the buffer.
	 */
	boolean isInUse();

	/**
	 * Returns the number of users holding the buffer.
	 */
	int getNumberOfUsers();
}
