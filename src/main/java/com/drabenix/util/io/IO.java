package com.drabenix.util.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IO
{
    private IO()
    {
    }

    /**
     * Closes a stream, ignoring null and any error, for use in finally blocks.
     */
    public static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                // Nothing can be done about a failed close here.
            }
        }
    }

    /**
     * Reads until the array is full or the stream ends.
     *
     * @param failOnEnd whether a stream ending before the array is full is an error.
     * @return the number of bytes read.
     * @throws EOFException if <code>failOnEnd</code> and the stream ends early.
     */
    public static int readFully(InputStream in, byte[] bytes, boolean failOnEnd) throws IOException
    {
        // readNBytes blocks until the array is full or the stream ends, so a short count always
        // means the end was reached.
        int read = in.readNBytes(bytes, 0, bytes.length);
        // An empty array reads 0 bytes and never fails.
        if (failOnEnd && read < bytes.length)
            throw new EOFException("IO::readFully(): the stream ends after " + read + " of " + bytes.length + " bytes.");
        return read;
    }
}
