package com.drabenix.util.io;

import java.io.InputStream;

/**
 * Reads UCS-4 text in the unusual octet order 3412.
 */
public class UCS4Unusual3412Reader extends UCS4Reader
{
    /**
     * Octet 1 is the most significant (24), so reading 3,4,1,2 gives 8,0,24,16.
     */
    public UCS4Unusual3412Reader(InputStream stream)
    {
        super(stream, new int[] { 8, 0, 24, 16 });
    }
}
