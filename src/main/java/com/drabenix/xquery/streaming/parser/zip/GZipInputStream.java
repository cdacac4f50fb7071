package com.drabenix.xquery.streaming.parser.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the decompressed data of a gzip stream (one member or several concatenated).
 */
public class GZipInputStream extends GZIPInputStream
{
    public GZipInputStream(InputStream stream) throws IOException
    {
        // The gzip header is read here, so input that is not gzip fails at construction with an
        // IOException.
        super(stream);
    }
}
