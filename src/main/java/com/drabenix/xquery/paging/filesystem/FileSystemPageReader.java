package com.drabenix.xquery.paging.filesystem;

import com.drabenix.xquery.paging.AbstractPageReader;
import com.drabenix.xquery.paging.PageKey;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A reader for data returned from the page service.
 */
class FileSystemPageReader extends AbstractPageReader
{
    private final byte[] m_buffer;
    /**
     * Set by target; reset() replays these keys from the first page.
     */
    private List<PageKey> m_pageKeys;
    private Iterator<PageKey> m_pageIterator;
    private int m_offset;
    private int m_length;
    private boolean m_isInitialPage;
    
    /**
     * Constructor.
     */
    FileSystemPageReader(FileSystemPageSession fileSystemPageSession)
    {
        super();

        // One page buffer, reused for every page this reader loads.
        m_buffer=new byte[FileSystemPageSession.getPageSize()];
    }

    /**
     * Reads the a single byte from the underlying input stream. This method
     * will block until the byte is actually read.
     *
     * @return the byte read, or <code>-1</code> if the end-of-stream has been
     * reached.
     *
     * @exception IOException if an I/O error occurred.
     */
    public final int read()
        throws IOException
    {
        int value;
        // m_offset advances even at end of stream, so repeated reads past the end keep returning
        // -1.
        if (m_offset>=m_length&&!populateNext())
        {
            // No more data.
            value=-1;
        }
        else
        {
            // Data read. Need to force unsigned value.
            value=m_buffer[m_offset]&0xff;
        }

        // Increment offset.
        m_offset++;

        // Return.
        return value;
    }

    /**
     * Reads specified number of bytes from the input stream. This method
     * blocks until the required number of bytes have been read.
     *
     * @param buffer a byte array to store the read bytes.
     * @param offset the buffer offset to start storing data.
     * @param length the maximum number of bytes to read.
     *
     * @return the number of bytes read, or <code>-1</code> if the end-of-stream
     * has been reached.
     *
     * @exception IOException if an I/O error occurred.
     */
    public final int read(byte[] buffer, int offset, int length)
        throws IOException
    {
        int count;
        // Uses a strict comparison, so a request exactly equal to the remaining bytes goes through
        // the page-crossing branch.
        if (length<m_length-m_offset)
        {
            // All satisifed by the current buffer.
            System.arraycopy(m_buffer, m_offset, buffer, offset, length);
            m_offset+=length;
            count=length;
        }
        else if (m_offset>=m_length&&!populateNext())
        {
            // There is no more data to be fetched.
            count=-1;
        }
        else
        {
            count=0;

            // Copy whatever is remaining in the buffer.
            if (m_offset<m_length)
            {
                // On entry count is 0, so this is the smaller of what remains and the full
                // request.
                count=Math.min(m_length-m_offset,length-count);
                System.arraycopy(m_buffer, m_offset, buffer, offset, count);
                m_offset+=count;
            }

            // Fetch additional pages until requirements satisified.
            while (count<length&&populateNext())
            {
                // After populateNext, m_offset is 0, so a whole page is available.
                int subcount=Math.min(m_length,length-count);
                System.arraycopy(m_buffer,m_offset,buffer,offset+count,subcount);
                count+=subcount;
                m_offset+=subcount;
            }
        }

        // Return number of elements copied.
        return count;
    }

    /**
     * Returns whether there is additional data available. This requires
     * checking if the buffer is populated or accessing the remaining pages.
     */
    public final boolean isDataAvailable()
        throws IOException
    {
        // With no keys left populateNext sets m_length to -1, which makes this false.
        return ((m_offset<m_length)
               ||populateNext());
    }

    /**
     * Skip given number of bytes.
     *
     * @param skip number of bytes to skip.
     */
    public void skip(int skip)
        throws IOException
    {
        // Check based on buffer.
        if (m_offset+skip>m_length)
        {
            // Skip beyond buffer.
            skip-=m_length-m_offset;
            while (skip>0&&populateNext())
            {
                // This moves the offset by the remaining skip count, so it lands past the page end
                // whenever more than one page is skipped.
                m_offset+=skip;
                skip-=m_length;
            }
        }
        else
        {
            // Skip bytes.
            m_offset+=skip;
        }
    }

    /**
     * Closes the reader.
     */
    public void close()
        throws IOException
    {
        // No resources to release.
    }
    
    /**
     * Reads next string from input stream into given array. <em>ACHTUNG!</em>
     * Implied double-byte character encoding. The buffer must be checked by
     * the caller to ensure it has adequate capacity.
     *
     * @param target target array.
     * @param offset array offset.
     * @param length number of characters to extract.
     */
    protected void readString(char[] target, int offset, int length)
        throws IOException
    {
        // Converts the char count to a byte count, two bytes per char.
        length<<=1;
        int elength=m_length-m_offset;
        int eoffset=offset;
        int koffset=offset;
        
        if (elength>=length)
        {
            // Stage from current buffer.
            eoffset=(length>>1)+offset;
            for (; koffset<eoffset; koffset++)
            {
                // Implied double-byte character encoding.
                target[koffset]=(char)((m_buffer[m_offset]<<8)
                    |(m_buffer[++m_offset]&0xff));
                m_offset++;
            }
        }
        else
        {
            // Read what is available. Strings encoded as double-byte
            // so convert to data length and update data offset.
            int tlength=elength>>1;
            eoffset=tlength+offset;
            for (; koffset<eoffset; koffset++)
            {
                // Implied double-byte character encoding.
                target[koffset]=(char)((m_buffer[m_offset]<<8)
                    |(m_buffer[++m_offset]&0xff));
                m_offset++;
            }

            // The rest is read through read(), since a character may straddle two pages.
            for (eoffset=(length>>1)+offset; koffset<eoffset; koffset++)
            {
                target[koffset]=(char)((read()<<8)|read());
            }
        }
    }
    
    public final void reset()
        throws IOException
    {
        // Only the first page is loaded, so rewinding the offset is enough and the file is not
        // read again.
        if (m_isInitialPage)
        {
            m_offset=0;
        }
        else if (m_pageKeys!=null)
        {
            // Reset offset and page insertion.
            target(m_pageKeys);
        }
    }
    
    protected void target(List<PageKey> pageKeys)
        throws IOException
    {
        // Set fields. A new iterator is required
        // since page data may not extend the final page.
        m_pageKeys=pageKeys;
        // A new iterator is needed for a replay from the start.
        m_pageIterator=pageKeys.iterator();

        // Populate the next (initial) page.
        populateNext();
        // Set after populateNext, which itself clears the flag.
        m_isInitialPage=true;
    }

    // Fetch next page into buffer.
    private boolean populateNext()
        throws IOException
    {
        // Check if more data.
        if (m_pageIterator.hasNext())
        {
            // Get chunk and populate buffer.
            final FileSystemPageKey fileSystemPageKey=(FileSystemPageKey)m_pageIterator.next();
            m_offset=0;
            // Reads the page into the shared buffer, overwriting the previous page.
            m_length=fileSystemPageKey.retrieve(m_buffer);
            m_isInitialPage=false;
        }
        else
        {
            // End of pages.
            m_offset=0;
            m_length=-1;
        }

        // Return whether data populated.
        return m_length>0;
    }
}

//
// end of file
//
