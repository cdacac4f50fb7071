package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned anywhere in its data.
 */
public abstract class RandomAccessInputStream extends InputStream
{
    /**
     * Moves to a byte position, counted from the start of the data.
     */
    public abstract void seek(long position) throws IOException;

    /**
     * @return the current byte position.
     */
    public abstract long getPosition() throws IOException;
}
