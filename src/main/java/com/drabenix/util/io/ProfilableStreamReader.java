package com.drabenix.util.io;

/**
 * A reader that measures its reads.
 */
public interface ProfilableStreamReader
{
    /**
     * @return the time spent reading, in nanoseconds.
     */
    long getReadTime();

    /**
     * @return the number of bytes read.
     */
    long getBytesRead();
}
