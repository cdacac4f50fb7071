package com.drabenix.util.io;

import java.io.Reader;

/**
 * A reader with no content.
 */
public final class NullReader extends Reader
{
    private static final NullReader INSTANCE = new NullReader();

    private NullReader()
    {
    }

    public static NullReader getInstance()
    {
        return INSTANCE;
    }

    public int read(char[] chars, int offset, int length)
    {
        // Always -1, even after close: every read sees the end of the stream.
        return -1;
    }

    /**
     * The shared instance stays usable.
     */
    public void close()
    {
    }
}
