package com.drabenix.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader whose subclasses only implement {@link #read()}; block reads are built on it.
 */
public abstract class AbstractReader extends Reader
{
    /**
     * @return the next char, or -1 at the end.
     */
    public abstract int read() throws IOException;

    /**
     * Fills the block one char at a time, blocking until it is full or the data ends; a short
     * count means the end, and -1 means nothing was read.
     */
    public int read(char[] chars, int offset, int length) throws IOException
    {
        int count = 0;
        while (count < length)
        {
            int c = read();
            if (c < 0)
                return count == 0 ? -1 : count;
            chars[offset + count++] = (char) c;
        }
        return count;
    }

    /**
     * Nothing to close.
     */
    public void close() throws IOException
    {
    }
}
