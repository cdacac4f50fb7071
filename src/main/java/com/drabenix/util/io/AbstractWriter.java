package com.drabenix.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer whose subclasses only implement {@link #write(int)}; block writes are built on it.
 */
public abstract class AbstractWriter extends Writer
{
    public abstract void write(int c) throws IOException;

    /**
     * Every char goes through write(int) in order, so a subclass overriding only that sees all
     * output; a length of zero writes nothing.
     */
    public void write(char[] chars, int offset, int length) throws IOException
    {
        for (int i = offset; i < offset + length; i++)
            write(chars[i]);
    }

    /**
     * Nothing is buffered.
     */
    public void flush() throws IOException
    {
    }

    /**
     * Nothing to close.
     */
    public void close() throws IOException
    {
    }
}
