package com.drabenix.xquery.cache;

import java.io.IOException;

/**
 *	This exception is thrown when the stream has been closed.
 */
public class StreamClosedException extends IOException
{
}
