package com.drabenix.util.io;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A writer that writes text to a byte stream in UTF-8.
 */
public class OutputStreamWriter extends java.io.OutputStreamWriter
{
    public OutputStreamWriter(OutputStream stream)
    {
        // Always UTF-8, whatever the platform's default charset.
        super(stream, StandardCharsets.UTF_8);
    }
}
