// Stand-in for the database server's native collection data source (host program, not available
// here); the dataset tools only pass it around as a type.
package com.drabenix.server.datasources.tlx;

/**
 * A collection of the native store seen as a data source.
 */
public class TLXCollectionDataSource
{
}
