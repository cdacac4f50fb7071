// Stand-in for the database server's native document file (JNI in the real server, not available
// here): a document is a file in its collection's folder, written when the document completes, so
// a document refused on the way leaves no file.
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JDomain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The file of a document of the collection the entry id names.
 */
public class TLXFieldFile implements NativeFieldFile
{
    private final InternalEntryId m_entryId;
    private final boolean m_isPartialUpdate;
    private final boolean m_isQueryOverwrite;
    private OutputStream m_outputStream;
    private File m_document;

    /**
     * @param isPartialUpdate   true to append to the document rather than replace it
     * @param isQueryOverwrite  true to let a new document replace one of the same name
     */
    public TLXFieldFile(InternalEntryId entryId, boolean isPartialUpdate, boolean isQueryOverwrite)
    {
        m_entryId = entryId;
        m_isPartialUpdate = isPartialUpdate;
        m_isQueryOverwrite = isQueryOverwrite;
    }

    /**
     * @throws NativeQueryException              if the collection does not exist
     * @throws DocumentIdDoesNotExistException   if the document must exist and does not
     * @throws DocumentIdAlreadyExistException   if a new document would replace one without overwrite
     */
    public void open(String documentId, boolean isWrite, boolean isPartialUpdate) throws TLException
    {
        assert m_outputStream == null : "TLXFieldFile::open(): the file is open already.";
        File collection = new File(JDomain.getDatabaseFolder(m_entryId.getDatabaseId().getId()),
                                   m_entryId.getCollectionId().getId());
        if (!collection.isDirectory())
            throw new NativeQueryException("TLXFieldFile::open(): collection " + collection + " does not exist.");
        File document = new File(collection, documentId);
        if (!document.exists() && (isPartialUpdate || !isWrite))
            throw new DocumentIdDoesNotExistException("TLXFieldFile::open(): document " + document + " does not exist.");
        if (document.exists() && isWrite && !isPartialUpdate && !m_isQueryOverwrite)
            throw new DocumentIdAlreadyExistException("TLXFieldFile::open(): document " + document + " exists already.");
        if (isWrite)
        {
            m_document = document;
            m_outputStream = new ByteArrayOutputStream();
        }
    }

    public OutputStream getOutputStream()
    {
        assert m_outputStream != null : "TLXFieldFile::getOutputStream(): the file is not open for writing.";
        return m_outputStream;
    }

    public void close() throws TLException
    {
        if (m_outputStream == null)
            return;
        try (OutputStream file = new FileOutputStream(m_document, m_isPartialUpdate))
        {
            ((ByteArrayOutputStream) m_outputStream).writeTo(file);
        }
        catch (IOException e)
        {
            throw new TLException("TLXFieldFile::close(): can't write the document.", null, e);
        }
        finally
        {
            m_outputStream = null;
        }
    }
}
