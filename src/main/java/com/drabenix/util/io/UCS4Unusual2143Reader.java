package com.drabenix.util.io;

import java.io.InputStream;

/**
 * Reads UCS-4 text in the unusual octet order 2143.
 */
public class UCS4Unusual2143Reader extends UCS4Reader
{
    /**
     * Octet 1 is the most significant (24), so reading 2,1,4,3 gives 16,24,0,8.
     */
    public UCS4Unusual2143Reader(InputStream stream)
    {
        super(stream, new int[] { 16, 24, 0, 8 });
    }
}
