package com.drabenix.xquery.paging.filesystem;

import com.drabenix.xquery.paging.AbstractPageWriter;
import com.drabenix.xquery.paging.PageKey;

import java.io.IOException;
import java.util.List;

/**
 * <code>FileSystemPageWriter</code> is a particular PageWriter.
 * 
 */
class FileSystemPageWriter extends AbstractPageWriter
{
    /**
     * Constructor.
     * @param fileSystemPageSession the FileSystemPageSession that created this writer.
     */
    FileSystemPageWriter(FileSystemPageSession fileSystemPageSession)
    {
        // The writer sends every flushed block to the session that created it.
        assert fileSystemPageSession != null : "FileSystemPageWriter(): fileSystemPageSession is null.";
        m_fileSystemPageSession = fileSystemPageSession;
        m_buffer = new byte[BUFFER_SIZE];
        m_offset = 0;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.paging.PageWriter#write(byte)
     */
    public final void write(byte b)
        throws IOException
    {
        // The buffer is only flushed when another byte arrives, so a full final buffer stays for
        // close() to write.
        if (BUFFER_SIZE == m_offset)
        {
            flush(m_buffer, 0, m_offset);
            m_offset = 0;
        }
        m_buffer[m_offset] = b;
        m_offset++;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.paging.PageWriter#write(byte[], int, int)
     */
    public final void write(byte[] b, int off, int len)
        throws IOException
    {
        // First top up the partial buffer and flush it as one full page.
        if (m_offset + len > BUFFER_SIZE)
        {
            int numToCopy = BUFFER_SIZE - m_offset;
            System.arraycopy(b, off, m_buffer, m_offset, numToCopy);
            off += numToCopy;
            len -= numToCopy;
            
            flush(m_buffer, 0, BUFFER_SIZE);
            m_offset = 0;
        }
        
        // Whole pages beyond that are written straight from the caller's array; the strict
        // comparison keeps at least part of the last page buffered.
        while (len > BUFFER_SIZE)
        {
            flush(b, off, BUFFER_SIZE);
            off += BUFFER_SIZE;
            len -= BUFFER_SIZE;
        }
        
        System.arraycopy(b, off, m_buffer, m_offset, len);
        m_offset += len;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.paging.PageWriter#close()
     */
    public final void close()
        throws IOException
    {
        // Writes the remaining buffered bytes, possibly none, under the current key and records
        // that page last, with the length written, so a reader ends where the data ends.
        m_fileSystemPageSession.write(m_currentKey, m_buffer, 0, m_offset);
        m_pageKeys.add(m_fileSystemPageSession.createPageKey(m_currentKey.getIdentifier(), m_offset));
    }
    
    public final void reset(List<PageKey> keys)
        throws IOException
    {
        m_pageKeys = keys;
        // The caller's list is cleared and then filled with the keys in write order.
        m_pageKeys.clear();
        // Each stream starts on a new page of its own, so an earlier stream's last page is kept.
        m_offset = 0;
        m_currentKey = m_fileSystemPageSession.newPageKey();
    }
    
    private void flush(byte[] b, int off, int len)
        throws IOException
    {
        // Give the PageKey that was used to write these bytes to the keys list, then
        // write the bytes to the filesystem, and increment current key.
        m_pageKeys.add(m_currentKey);
        
        m_fileSystemPageSession.write(m_currentKey, b, off, len);
        // Each flush allocates the next key, so close() always has a key to write to.
        m_currentKey = m_fileSystemPageSession.newPageKey();
    }
    
    private static final int BUFFER_SIZE = 8192;
    
    private PageKey m_currentKey;
    private final FileSystemPageSession m_fileSystemPageSession;
    private List<PageKey> m_pageKeys;
    private final byte[] m_buffer;
    private int m_offset;
}
