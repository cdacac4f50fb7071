// Stand-in for the database server's document metadata (host program, not available here).
package com.drabenix.server.dsa.tlx;

/**
 * The metadata stored with a document; the stand-in store keeps none beyond the file itself.
 */
public final class MetaData
{
    private MetaData()
    {
    }

    public static MetaData newInstance()
    {
        return new MetaData();
    }
}
