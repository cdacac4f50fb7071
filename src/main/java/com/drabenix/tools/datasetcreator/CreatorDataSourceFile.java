/*
 * A TLXDataSourceFile variant whose write path opens a TLX field file for the entry's document id
 * and wraps it in a TLXWriterOutputSequence. If opening reports that the document id does not
 * exist, or that it already exists, writes go to a null sequence that discards them instead of
 * failing. A NativeQueryException is passed on as is, and any other TLException becomes a
 * DataSourceFileWriteException. The constructor only passes its arguments to the superclass.
 */
package com.drabenix.tools.datasetcreator;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.datasources.tlx.TLXCollectionDataSource;
import com.drabenix.server.datasources.tlx.TLXDataSourceFile;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.server.dsa.tlx.TLXWriterOutputSequence;
import com.drabenix.server.dsa.tlx.jni.TLXFieldFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.util.SystemConstants;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;

public class CreatorDataSourceFile extends TLXDataSourceFile
{
    public CreatorDataSourceFile(TLXCollectionDataSource tlxCollectionDataSource,
        int dataModelVersion, TLXNodeDefinitionList nodeDefinitionList,
        InternalEntryId internalEntryId, Statistics statistics)
    {
        super(tlxCollectionDataSource, dataModelVersion, nodeDefinitionList, 
            internalEntryId, statistics);
    }
    
    protected NodeOutputSequence getOutputSourceForWrite(DataSourceFileParameters params,
        boolean isPartialUpdate) 
        throws DataSourceFileWriteException, NativeQueryException
    {
        NodeOutputSequence outputSource = null;
        NativeFieldFile nff = null;
        
        // The field file takes its partial-update and query-overwrite flags from params. The open
        // call below uses the separate isPartialUpdate argument, so the two values can differ.
        nff = new TLXFieldFile(m_internalEntryId, params.isPartialUpdate(),
                params.isQueryOverwrite());
        
        // Update the statistics object's last content change time.
        m_statistics.updateApproximateLastContentChangeTime();
        
        // The statistics change time is updated before opening, so it moves even when a null
        // sequence is returned or an exception is thrown.
        try 
        {
            // Open the tlx field file for writing.
            try 
            {
                nff.open(m_internalEntryId.getDocumentId().getId(), true, 
                    isPartialUpdate);
                
                // Each write gets the platform byte order from SystemConstants and a fresh
                // MetaData instance.
                outputSource = new TLXWriterOutputSequence(m_dataModelVersion,
                        SystemConstants.IS_LITTLE_ENDIAN_SYSTEM, nff, 
                        m_statistics, MetaData.newInstance());
            }
            catch (DocumentIdDoesNotExistException e) 
			{
                // Have a null output source that discards all data it receives.
                outputSource = new NodeOutputSequenceBridge(
                    NullOutputSequence.getInstance());
            }
            catch (DocumentIdAlreadyExistException e) 
            {
                // Document is already stored, return null output source
                outputSource = new NodeOutputSequenceBridge(
                    NullOutputSequence.getInstance());
            }
        }
        catch (NativeQueryException e)
        {
            // Passes NativeQueryException on unchanged, matching the throws clause.
            throw e;
        }
        catch (TLException e) 
        {
            // Wraps other TLExceptions raised while opening the file or building the sequence.
            // This does not cover the TLXFieldFile constructor, which runs outside the try.
            throw new DataSourceFileWriteException(e);
        }
    
        // A normal return always carries a sequence, because every path either assigns one or
        // throws.
        return outputSource;
    }
}
