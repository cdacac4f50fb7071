// Stand-in for the database server's document of a data source (host program, not available
// here).
package com.drabenix.server.datasources;

import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.xml.io.NodeOutputSequence;

/**
 * A document of a data source, written through the output sequence it gives.
 */
public abstract class DataSourceFile
{
    /**
     * Returns the sequence that stores a new document.
     */
    public NodeOutputSequence getOutputSourceForInsert(DataSourceFileParameters params)
        throws DataSourceFileWriteException, NativeQueryException
    {
        return getOutputSourceForWrite(params, false);
    }

    protected abstract NodeOutputSequence getOutputSourceForWrite(DataSourceFileParameters params,
                                                                  boolean isPartialUpdate)
        throws DataSourceFileWriteException, NativeQueryException;
}
