package com.drabenix.xquery.paging.filesystem;

import com.drabenix.util.CharArrayReference;

import java.io.File;
import java.io.IOException;

/**
 * Stores a File backed PageSession that can be accessed by various PageSession consumers.
 */
class SharedFileSystemPageSession
    extends FileSystemPageSession
{
    /**
     * Constructor. 
     * @param file the File backing this SharedFileSystemPageSession
     * @param identifier the unique identifier of this SharedFileSystemPageSession.
     */
    SharedFileSystemPageSession(File file, CharArrayReference identifier)
    {
        // Shared sessions are never transient, so end() leaves the file in place.
        super(file, false);
        m_uniqueId = identifier;
    }
    
    /**
     * Constructor. 
     * @param file the File backing this SharedFileSystemPageSession
     * @param timestamp the timestamp of this SharedFileSystemPageSession
     * @param identifier the unique identifier of this SharedFileSystemPageSession.
     */
    SharedFileSystemPageSession(File file, long timestamp, CharArrayReference identifier)
    {
        super(file, timestamp, false);
        m_uniqueId = identifier;
    }
    
    public CharArrayReference getUniqueId()
    {
        return m_uniqueId;
    }
    
    // ------------------------------------------------------------
    // Public methods of the PageSession implementation
    // ------------------------------------------------------------
    
    public boolean isShared()
    {
        // This class is the shared variant.
        return true;
    }
    
    public final void end()
        throws IOException
    {
        // Closes nothing, since the session is not transient, and then drops one reference.
        super.end();
        dereference();
    }
    
    // -------------------------------------------------------------
    // Internal methods of the implementation
    // -------------------------------------------------------------
    
    public final boolean isInUse()
    {
        // Reads the count without synchronization, unlike reference() and dereference().
        return m_referenceCount > 0;
    }
    
    public final synchronized void reference()
    {
        ++m_referenceCount;
    }
    
    public final synchronized void dereference()
    {
        // Nothing stops the count from going below zero if end() runs more often than reference().
        --m_referenceCount;
    }
    
    private final CharArrayReference m_uniqueId;
    private int m_referenceCount;
    
}
