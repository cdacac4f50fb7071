package com.drabenix.util.io;

import java.io.InputStream;

/**
 * Reads UCS-4 text in big-endian order (1234).
 */
public class UCS4BEReader extends UCS4Reader
{
    public UCS4BEReader(InputStream stream)
    {
        // The first byte read is the highest: 00 01 F6 00 gives 0x1F600.
        super(stream, new int[] { 24, 16, 8, 0 });
    }
}
