// Stand-in for the database server's native store document (host program, not available here).
package com.drabenix.server.datasources.tlx;

import com.drabenix.server.collections.Statistics;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.server.entryid.InternalEntryId;

/**
 * A document of the native store; subclasses give the sequence that writes it.
 */
public abstract class TLXDataSourceFile extends DataSourceFile
{
    protected final int m_dataModelVersion;
    protected final InternalEntryId m_internalEntryId;
    protected final Statistics m_statistics;

    /**
     * @param collectionDataSource  the collection; unused by the stand-in
     * @param nodeDefinitionList    the collection's node definitions; unused by the stand-in
     */
    public TLXDataSourceFile(TLXCollectionDataSource collectionDataSource, int dataModelVersion,
                             TLXNodeDefinitionList nodeDefinitionList, InternalEntryId internalEntryId,
                             Statistics statistics)
    {
        m_dataModelVersion = dataModelVersion;
        m_internalEntryId = internalEntryId;
        m_statistics = statistics;
    }
}
