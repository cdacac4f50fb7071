package com.drabenix.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads back what was written to a {@link BufferedOverflowOutputStream}, from memory or from its
 * temporary file. A null stream reads as empty.
 */
public class BufferedOverflowInputStream extends DelegatingInputStream
{
    public BufferedOverflowInputStream(BufferedOverflowOutputStream data) throws IOException
    {
        // A null stream reads as empty; otherwise reading starts at the first byte written, not
        // where writing stopped.
        super(data == null ? new ByteArrayInputStream(new byte[0]) : data.openData());
    }
}
