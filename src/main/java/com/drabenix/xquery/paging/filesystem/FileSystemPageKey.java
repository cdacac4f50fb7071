package com.drabenix.xquery.paging.filesystem;

import com.drabenix.util.buffer.Buffer;
import com.drabenix.xquery.paging.PageKey;

import java.io.IOException;

/**
 * The page key is an identification for a block of temporary data.
 *
 * <p>Page keys are typically used to store additional information about
 * how to reintegrate data into its target form. For example, an key may be
 * constructed with additional metadata about the temporary data's type, so
 * it can be specifically deserialized. This is particularly relevant when
 * storing sequence items and data types.</p>
 */
class FileSystemPageKey implements PageKey
{
    private final FileSystemPageSession m_fileSystemPageSession;
    /**
     * Byte offset of this page in the session's page file, also used as the identifier.
     */
    private final long m_offset;
    /**
     * Page length in bytes.
     */
    private final int m_size;
    
    public FileSystemPageKey(FileSystemPageSession fileSystemPageSession,
        long offset, int size)
    {
        super();

        assert fileSystemPageSession != null;
        
        m_fileSystemPageSession=fileSystemPageSession;
        m_offset=offset;
        m_size=size;
    }

    /**
     * Returns the page identifier. For the disk-based page service, the
     * identifier is the logical long offset to the physical data on disk.
     */
    public final long getIdentifier()
    {
        return m_offset;
    }

    /**
     * Invalidates the key.
     */
    public void invalidate()
    {
        // Do nothing.
    }

    /**
     * Deletes the key.
     */
    public void delete()
    {
        // Do nothing.
    }

    /**
     * Retrieves page data.
     */
    public final Buffer retrieve(Buffer targetData)
        throws IOException
    {
        // Check required for current API.
        assert targetData!=null&&targetData.getLength()<<1>=m_size:
            "FileSystemPageService::retrieve(): buffer unsuitable.";

        // Populate data.
        m_fileSystemPageSession.populate(targetData, m_offset, m_size);

        // Return buffer.
        return targetData;
    }

    /**
     * Retrieves page data.
     */
    public final int retrieve(byte[] targetData)
        throws IOException
    {
        // Populate data.
        m_fileSystemPageSession.populate(targetData, m_offset, m_size);

        // Return buffer size.
        return m_size;
    }
}

//
// end of file
//
