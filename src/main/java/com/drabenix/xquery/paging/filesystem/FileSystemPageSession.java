package com.drabenix.xquery.paging.filesystem;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.xquery.paging.PageKey;
import com.drabenix.xquery.paging.PageReader;
import com.drabenix.xquery.paging.PageSession;
import com.drabenix.xquery.paging.PageWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * A PageSession implementation that stores its Pages on the filesystem.
 */
class FileSystemPageSession
    implements PageSession
{
    //
    // Methods of the PageSession interface
    //
    
    // Page Identification
    
    /**
     * Retrieve the unique identifier of this session.
     * This implementation always returns null.
     * @return the unique identifier of this session.
     */
    public CharArrayReference getUniqueId()
    {
        return null;
    }
    
    // Page Retrieval
    
    /**
     * Retrieve a page from this page session.
     * The provided PageKey must be a FileSystemPageKey, which performs the retrieval.
     * @param pageKey the key of the page being requested.
     * @param destination a buffer into which the content of he page should be stored
     * @return the buffer holding thest retrieved information.
     */
    public final Buffer retrieve(PageKey pageKey, Buffer destination)
        throws IOException
    {
        assert m_file != null;
        return ((FileSystemPageKey)pageKey).retrieve(destination);
    }
    
    /**
     * READ-ONLY.
     * This method should be invoked before each retrieve(keys) call.
     */
    public final PageReader retrieve(List<PageKey> keys)
        throws IOException
    {
        if (null == m_fileSystemPageReader)
        {
            m_fileSystemPageReader = new FileSystemPageReader(this);
        }
        
        m_fileSystemPageReader.target(keys);
        return m_fileSystemPageReader;
    }
    
    // Page Creation
    
    /**
     * Places a page in this page session, and returns the key identifying it.
     * @param data the page to be placed in this session.
     * @return the PageKey identifying the stored page.
     * @throws IOException because implementations are likely to have to perform IO.
     */
    public final PageKey page(Buffer data)
        throws IOException
    {
        // Takes a slot from the free list if one is set, otherwise appends at the current end of
        // the file.
        long pageIdentifier = nextFree();
        m_randomAccessFile.seek(pageIdentifier);
        
        convert(data, m_byteArray);
        // Each char becomes two bytes, so a full page of 4096 chars fills CONVERSION_SIZE = 8192
        // bytes; a shorter buffer writes fewer bytes but still reserves a whole page slot.
        m_randomAccessFile.write(m_byteArray, 0, data.length() << 1);
        
        // The file length only grows here; reusing a free slot below the end leaves it unchanged.
        m_length = Math.max(m_length, pageIdentifier + CONVERSION_SIZE);
        
        return createPageKey(pageIdentifier, data.length() << 1);
    }
    
    
    // Session Maintenance
    
    /**
     * Whether the underlying session is shared across various load tasks or not.
     * @return true iff the underlying implementation is shared.
     */
    public boolean isShared()
    {
        return false;
    }
    
    //
    // Public methods for FileSystemPage/SessionManager
    //
    
    /**
     * Retrieve the version of this session
     * @return the version of this session, which must be one of the VERSION_X_Y constants.
     */
    public final int getVersion()
    {
        return m_version;
    }
    
    /**
     * Retrieve the File underlying this Session.
     * @return the File.
     */
    public final File getFile()
    {
        return m_file;
    }
    
    /**
     * Prepare this session for IO.
     * @param writeHeader true if the header of this session is to be written, false if it is is read.
     * @throws IOException if some IO problem occurs.
     */
    public final void initialize(boolean writeHeader)
        throws IOException
    {
        // Persistent sessions open in "rwd" so each content write reaches the device
        // synchronously; transient files use plain "rw" since they are deleted at end().
        m_randomAccessFile = new RandomAccessFile(m_file, (m_isTransient ? READ_WRITE : READ_WRITE_SYNCHRONOUS));
        
        if (writeHeader)
        {
            writeHeader();
        }
        else
        {
            readHeader();
        }
    }
    
    /**
     * Terminate this session, releasing any Resources held by this Object.
     * @throws IOException if there is an error in the underlying IO
     */
    public void end()
        throws IOException
    {
        // Non-transient sessions keep the file and leave the RandomAccessFile open.
        if (m_isTransient)
        {
            m_randomAccessFile.close();
            m_file.delete();
        }
    }
    
    /**
     * Populate a specified Buffer with the content that begins at a specified offset,
     * and is of a specified length.
     * @param destination the method will populate this Buffer with the content of the page.
     * destination's offset and length must be accurate.
     * @param offset the position in this session at which the page starts
     * @param length the length of the page in bytes
     * @throws IOException if an IO problem occurs.
     */
    void populate(Buffer destination, long offset, int length)
        throws IOException
    {
        m_randomAccessFile.seek(offset);
        // length must not exceed CONVERSION_SIZE, since m_byteArray is one page long.
        m_randomAccessFile.readFully(m_byteArray, 0, length);
        // The bytes are decoded two per char, so length 8192 fills 4096 chars of destination.
        convert(m_byteArray, length, destination);
    }
    
    /**
     * Populate a specified byte[] with the content that begins at a specified offset,
     * and is of a specified length.
     * @param destination the method will populate this byte[] with the content of the page.
     * This byte[] must be big enough to hold the byte form of the page.
     * @param offset the position in this session at which the page starts
     * @param length the length of the page in bytes
     * @throws IOException if an IO problem occurs.
     */
    void populate(byte[] destination, long offset, int length)
        throws IOException
    {
        m_randomAccessFile.seek(offset);
        m_randomAccessFile.readFully(destination, 0, length);
    }
    
    /**
     * Write part of a byte[] to this Session, starting from a specified offset,
     * and with the specified length.
     * @param pageKey the PageKey to write.
     * @param byteArray the byte[] to write to this Session.
     * @param offset the offset in the byte[] that represents the beginning of the data to be written.
     * @param length the number of bytes of data to write to this session, starting from the offset.
     * @throws IOException if an IO problem occurs.
     */
    void write(PageKey pageKey, byte[] byteArray, int offset, int length)
        throws IOException
    {
        m_randomAccessFile.seek(pageKey.getIdentifier());
        m_randomAccessFile.write(byteArray, offset, length);
    }
    
    /**
     * Request a new PageKey which can be populated with content.
     * @return a PageKey for a free location, taken from the free list or appended to the file.
     */
    public final PageKey newPageKey()
        throws IOException
    {
        // The lowest set bit wins, so freed slots nearest the start of the file are reused first.
        int index = m_freeList.nextSetBit(0);
        
        if (index < 0)
        {
            // Growing the file first means the new page's range already exists when a key is
            // handed out.
            m_length += CONVERSION_SIZE;
            m_randomAccessFile.setLength(m_length);
            return createPageKey(m_length - CONVERSION_SIZE, CONVERSION_SIZE);
        }
        else
        {
            m_freeList.unset(index);
            // A free-list bit index maps to the byte offset index * 4096, e.g. bit 3 gives offset
            // 12288.
            return createPageKey(index << 12, CONVERSION_SIZE);
        }
    }
    
    /**
     * WRITE ONLY.
     * This method should be invoked before each page(keys) call.
     */
    public final PageWriter page(List<PageKey> keys)
        throws IOException
    {
        if (null == m_fileSystemPageWriter)
        {
            m_fileSystemPageWriter = new FileSystemPageWriter(this);
        }
        
        m_fileSystemPageWriter.reset(keys);
        return m_fileSystemPageWriter;
    }
    
    /**
     * Create an instance of the appropriate PageKey subclass.
     * This method is normally used by subclasses.
     * @param identifier the identifier for this PageKey that will be passed to the
     * FileSystemPageKey constructor  
     * @param length the length of this PageKey
     * @return an instance of the appropriate PageKey subclass. This impementation
     * always returns a new instance of FileSystemPageKey.
     */
    protected PageKey createPageKey(long identifier, int length)
    {
        return new FileSystemPageKey(this, identifier, length);
    }
    
    /**
     * Constructor.
     * @param file the File backing up this session.
     * @param transient$ true if the session is transient, in which case its File is deleted when it ends.
     */
    FileSystemPageSession(File file, boolean transient$)
    {
        m_file = file;
        m_isTransient = transient$;
        m_byteArray = new byte[CONVERSION_SIZE];
        m_freeList = new BitVector();
    }
    
    /**
     * Constructor.
     * @param file the File backing up this session.
     * @param timestamp the timestamp of this session, written to its header.
     * @param transient$ true if the session is transient, in which case its File is deleted when it ends.
     */
    FileSystemPageSession(File file, long timestamp, boolean transient$)
    {
        this(file, transient$);
        
        m_timestamp = timestamp;
        m_version = CURRENT_VERSION;
    }
    
    /**
     * Get the size of the pages used by this session.
     * @return the size of the pages in this session.
     */
    protected static int getPageSize()
    {
        return CONVERSION_SIZE;
    }
    
    /**
     * Utility method to convert data in a byte[] to a Buffer in char form.
     * The byte[] must contain a multiple of two bytes.
     * Both byte[] and Buffer must not be null.
     * To set al of the char mediums of the Buffer, use the number of bytes in the byte[] divided by 2.
     * @param byteArray bytes to convert to char medium.
     * @param count the number of bytes to convert.
     * @param buffer Buffer in which to place the char data.
     */
    private static void convert(byte [] byteArray, int count, Buffer buffer)
    {
        assert byteArray != null : "FileSystemPageSession::convert(): bytes is null.";
        assert buffer != null : "FileSystemPageSession::convert(): buffer is null.";
        assert (count >> 1) <= buffer.length() : "FileSystemPageSesssion::convert(): insufficient conversion space.";
        
        char[] array = buffer.getArray();
        int offset = buffer.getOffset();
        // Big-endian: the first byte of each pair is the high half, e.g. 0x00,0x41 becomes 'A'.
        for (int i = 0, j = offset; i < count; i += 2, j++)
        {
            // Masking with 0xFF stops sign extension of negative bytes from corrupting the high
            // bits.
            array[j] = (char)(((byteArray[i] & 0xFF) << 8) | (byteArray[i + 1] & 0xFF));
        }
    }
    
    /**
     * Utility method to convert data in a Buffer to chars in a byte[].
     * byteArray.length must be >= buffer.length() * 2.
     * 
     * Both byte[] and Buffer must not be null.
     * @param buffer Buffer containing the chars to be converted.
     * @param byteArray array in which to place the byte conversion of the char data.
     */
    private static void convert(Buffer buffer, byte [] byteArray)
    {
        assert byteArray != null : "FileSystemPageSession::convert(): bytes is null.";
        assert buffer != null : "FileSystemPageSession::convert(): buffer is null.";
        assert byteArray.length >= (buffer.length() << 1) : "FileSystemPageSesssion::convert(): insufficient conversion space.";
        
        int length = buffer.length();
        char c;
        for (int i = 0, j = 0; i < length; i++, j++)
        {
            c = buffer.charAt(i);
            
            // High byte first, matching the decoding in the other convert().
            byteArray[j] = (byte)(c >> 8);
            j++;
            byteArray[j] = (byte)(c & 0x00FF);
        }
    }
    
    /**
     * Read the header of this page session, and populate the appropriate fields
     * @throws IOException if an IO problem occurs.
     */
    private void readHeader()
        throws IOException
    {
        /*
         * Header:
         * 
         * 4 bytes: version
         * 8 bytes: timestamp
         * 4 bytes: number of int in freelist (can be 0)
         * Msize bytes: freelist representation (if nec.)
         */
        
        m_randomAccessFile.seek(0x00000000);
        // Fields are read in the exact order writeHeader() wrote them.
        m_version = m_randomAccessFile.readInt();
        m_timestamp = m_randomAccessFile.readLong();
        
        int length = m_randomAccessFile.readInt();
        // A zero count gives an empty free list.
        int[] array = new int[length];
        for (int i = 0; i < length; i++)
        {
            array[i] = m_randomAccessFile.readInt();
        }
        m_freeList = new BitVector(array);
        
        // New pages are appended after whatever the file already holds.
        m_length = m_randomAccessFile.length();
    }
    
    /**
     * Write the header of this page session, and populate the appropriate fields
     * @throws IOException if an IO problem occurs.
     */
    private void writeHeader()
        throws IOException
    {
        m_randomAccessFile.seek(0x00000000);
        
        m_randomAccessFile.writeInt(CURRENT_VERSION);
        m_randomAccessFile.writeLong(m_timestamp);
        // A new file starts with an empty free list, so the int count is 0.
        m_randomAccessFile.writeInt(0);
        
        // Pads the header to 4096 bytes so the first page begins at offset 4096.
        m_randomAccessFile.setLength(HEADER_SIZE);
        
        m_length = HEADER_SIZE;
    }
    
    /**
     * Find the next free location into which a page can be placed.
     * @return the position of the next free spot for a page.
     */
    private long nextFree()
    {
        int index = m_freeList.nextSetBit(0);
        
        if (index < 0)
        {
            return m_length;
        }
        else
        {
            m_freeList.unset(index);
            // Same bit-to-offset mapping as newPageKey(): index * 4096.
            return index << 12;
        }
    }
    
    private final File m_file;
    private RandomAccessFile m_randomAccessFile;
    private final boolean m_isTransient;
    
    private final byte[] m_byteArray; // byte array for conversions
    
    private int m_version;
    private long m_timestamp;
    private BitVector m_freeList;
    private long m_length;
    
    private FileSystemPageWriter m_fileSystemPageWriter;
    private FileSystemPageReader m_fileSystemPageReader;
    
    private static final String READ_WRITE = "rw";
    private static final String READ_WRITE_SYNCHRONOUS = "rwd";
    private static final int CONVERSION_SIZE = 8192; // Number of bytes into which to convert chars on IO
    private static final int HEADER_SIZE = 4096;
    
    private static final int VERSION_1_0 = 1;
    private static final int CURRENT_VERSION = VERSION_1_0;
}
