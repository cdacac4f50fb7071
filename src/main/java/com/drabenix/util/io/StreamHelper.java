package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class StreamHelper
{
    private StreamHelper()
    {
    }

    /**
     * Copies the rest of a stream to another, in blocks of 8192 bytes. Neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        copy(in, out, 8192);
    }

    /**
     * Copies the rest of a stream to another in blocks of the given size. Neither is closed.
     */
    public static void copy(InputStream in, OutputStream out, int blockSize) throws IOException
    {
        assert blockSize > 0 : "StreamHelper::copy(): blockSize is not positive.";
        // One buffer is reused for every block.
        byte[] block = new byte[blockSize];
        // Runs until read returns -1, so it blocks as long as the input stays open; each block is
        // written as read.
        for (int read; (read = in.read(block)) >= 0;)
            out.write(block, 0, read);
    }
}
