package com.drabenix.util.io;

import java.io.InputStream;

/**
 * Reads UCS-4 text in little-endian order (4321).
 */
public class UCS4LEReader extends UCS4Reader
{
    public UCS4LEReader(InputStream stream)
    {
        // The first byte read is the lowest: 00 F6 01 00 gives 0x1F600.
        super(stream, new int[] { 0, 8, 16, 24 });
    }
}
