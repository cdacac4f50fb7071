package com.drabenix.xquery.paging.filesystem;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.framework.UniqueIdGenerator;
import com.drabenix.xquery.paging.PageKey;
import com.drabenix.xquery.paging.PageReader;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.paging.PageSession;
import com.drabenix.xquery.paging.PageWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File system page service implementation.
 */
public class FileSystemPageService implements PageService
{
    private File m_baseDirectory;
    private File m_transientDirectory;
    private File m_sharedDirectory;

    private final UniqueIdGenerator m_uniqueIdGenerator=new UniqueIdGenerator(PAGE_PREFIX);
    /**
     * Shared sessions are keyed by identifier, and all access goes through a lock on this map.
     */
    private final Map<CharArrayReference, SharedFileSystemPageSession> m_shared=new HashMap<CharArrayReference, SharedFileSystemPageSession>();

    // System environment values.
    private static final String SYSTEM_TEMP_DIR=System.getProperty("java.io.tmpdir");
    private static final String CURRENT_DIRECTORY=System.getProperty("user.dir");
    private static final String PATH_SEPARATOR=System.getProperty("file.separator");
    private static final String TEMP_DIRECTORY="temp";
    private static final String SHARED_DIRECTORY="xquery-shared-pages";
    private static final String TRANSIENT_DIRECTORY="xquery-transient-pages";

    // Page file name prefix.
    private static final CharArrayReference PAGE_PREFIX=new CharString("xquery-page");

    // Format information.
    private static final int PAGE_BLOCK_BYTE_SIZE=16384>>1;
    private static final int PAGE_BLOCK_CHAR_SIZE=16384;

    //
    // PageService implementation
    //

    /*
     * Returns a unique session instance. The session should be passed to
     * other API methods on page storage and retrieval.
     */
    public final PageSession begin()
        throws IOException
    {
        // Transient sessions get a fresh generated file name and are never placed in the shared
        // map.
        final FileSystemPageSession fileSystemPageSession=new FileSystemPageSession(
            createNewFile(m_transientDirectory, m_uniqueIdGenerator.generate()), true);
        fileSystemPageSession.initialize(true);
        return fileSystemPageSession;
    }

    /*
     * Returns a unique session instance. If the provided unique identifier
     * is <em>null</em>, it is simply allocated and a session returned. If the
     * identifier is specified, the page service will first attempt to locate
     * an existing session, and then reinitialize a new one with that name.
     * Any pages which existed previously will be retrieved by the new session.
     *
     * @param identifier an identifier which has already been known to refer to
     * a persistent set of cached pages.
     * @param retainTime the delta time to retain temporary pages
     * after a connection is lost. this is a hint to the paging service.
     */
    public final PageSession begin(CharArrayReference identifier, long retainTime)
        throws IOException
    {
        // Do we need to create a new session, or find an existing?
        SharedFileSystemPageSession fileSystemPageSession=null;
        if (identifier!=null)
        {
            // The lookup and creation happen under one lock, so two callers with the same
            // identifier cannot both create a session. A session created here is put in the
            // map, so a later call with the same identifier finds it.
            synchronized (m_shared)
            {
                // Attempt to retrieve page session.
                fileSystemPageSession=m_shared.get(identifier);

                // Create new session it doesn't exist?
                if (fileSystemPageSession==null)
                {
                    // Create or open page file.
                    fileSystemPageSession=new SharedFileSystemPageSession(lookupFile(
                        m_sharedDirectory, identifier), retainTime, identifier);

                    // Initialize services.
                    fileSystemPageSession.initialize(false);

                    // Store in session mapping.
                    m_shared.put(identifier, fileSystemPageSession);
                }
            }
        }
        else
        {
            // Allocate identifer.
            identifier=m_uniqueIdGenerator.generate();

            // Create new session.
            fileSystemPageSession=new SharedFileSystemPageSession(
                createNewFile(m_sharedDirectory, identifier), retainTime, identifier);

            // Store token and initialize services.
            synchronized (m_shared)
            {
                // Store in session mapping.
                m_shared.put(fileSystemPageSession.getUniqueId(),
                    fileSystemPageSession);
            }

            // Initialize services.
            fileSystemPageSession.initialize(true);
        }

        // Transfer reference.
        fileSystemPageSession.reference();

        // Return session.
        return fileSystemPageSession;
    }

    /**
     * Writes a block of data; the page service returns a page key, which
     * may be used later to retrieve the block data.
     *
     * @param session current page storage session.
     * @param sourceData source data block.
     *
     * @return a key to the page.
     */
    public final PageKey page(PageSession session, Buffer sourceData)
        throws IOException
    {
        return ((FileSystemPageSession)session).page(sourceData);
    }

    /**
     * Retrieves a block of data identified by the given key.
     *
     * @param session current page storage session.
     * @param pageKey page key, which references the target block.
     * @param bufferAllocator allocator for new buffer, if required.
     *
     * @return a buffer containing the retrieved data.
     */
    public final Buffer retrieve(PageSession session, PageKey pageKey,
        BufferAllocator bufferAllocator)
        throws IOException
    {
        // Allocates a buffer of 16384 chars, which holds the 16384-byte pages FileSystemPageKey
        // checks for.
        return retrieve(session, pageKey, bufferAllocator.acquire(PAGE_BLOCK_CHAR_SIZE));
    }
    
    /**
     * Retrieves a block of data identified by the given key.
     *
     * @param session current page storage session.
     * @param pageKey page key, which references the target block.
     * @param targetData retrieval buffer.
     *
     * @return a buffer containing the retrieved data.
     */
    public final Buffer retrieve(PageSession session, PageKey pageKey,
        Buffer targetData)
        throws IOException
    {
        return ((FileSystemPageSession)session).retrieve(pageKey, targetData);
    }
    
    /**
     * Retrieves set of blocks as a data stream.
     *
     * @param session current page storage session.
     * @param pages set of backing pages, which may be used to build the stream.
     *
     * @return a page reader, which may be used to access the underlying data.
     */
    public final PageReader retrieve(PageSession session, List<PageKey> pages)
        throws IOException
    {
        return ((FileSystemPageSession)session).retrieve(pages);
    }
    
    /*
     * Ends the current session, causing any temporary pages for that session
     * to be disposed.
     *
     * @param session the session to end.
     */
    public final void end(PageSession session)
        throws IOException
    {
        // Shared sessions take no extra step here; every session is ended the same way.
        if (((FileSystemPageSession)session).isShared())
        {
        }

        // Close.
        ((FileSystemPageSession)session).end();
    }

    /*
     * Ends the specified session, causing any temporary pages for that session
     * to be disposed.
     *
     * @param identifier the session identifier to invalidate.
     */
    public final void end(CharArrayReference identifier)
    {
        assert identifier!=null:
            "FileSystemPageService::end(): identifier is null.";

        // Remove from hash.
        SharedFileSystemPageSession fileSystemPageSession=null;
        synchronized (m_shared)
        {
            // Look up the session and remove it.
            fileSystemPageSession=m_shared.get(identifier);
            // Looking up and removing under one lock ensures only one caller gets the session to
            // delete.
            if (fileSystemPageSession!=null)
            {
                m_shared.remove(identifier);
            }
        }

        // Only allow one thread to delete at a time.
        // An unknown identifier leaves the session null; there is nothing to delete.
        if (fileSystemPageSession==null)
        {
            return;
        }
        synchronized (fileSystemPageSession)
        {
            // Delete page file.
            fileSystemPageSession.getFile().delete();
        }
    }

    /**
     * Writes a stream of data; the page service returns a page key, which
     * may be used later to retrieve the stream data.
     *
     * @param session current page storage session.
     * @param pages set of backing pages, which may be used to build the stream.
     *
     * @return stream to which data should be written.
     */
    public final PageWriter page(PageSession session, List<PageKey> pages)
        throws IOException
    {
        return ((FileSystemPageSession)session).page(pages);
    }

    //
    // Internal methods
    //

    public final void initialize(ExecutionContext context)
        throws IOException
    {
        // Temporary directory from current options.
        Object objectOption=context.getOption(XQueryOptions.TEMP_DIR);
        // The option overrides the JVM temp directory; if neither is set, the path falls back to a
        // temp folder under the working directory.
        CharSequence pathString=(objectOption!=null)?objectOption.toString():SYSTEM_TEMP_DIR;
        if (pathString==null)
        {
            // Fallback to default path.
            final StringBuffer stringBuffer=new StringBuffer(CURRENT_DIRECTORY);
            stringBuffer
                .append(PATH_SEPARATOR)
                .append(TEMP_DIRECTORY)
            ;
            pathString=stringBuffer;
        }

        // Create directory structures.
        m_baseDirectory=new File(pathString.toString());
        m_sharedDirectory=new File(m_baseDirectory, SHARED_DIRECTORY);
        m_transientDirectory=new File(m_baseDirectory, TRANSIENT_DIRECTORY);
        // mkdirs creates any missing parents, while the subdirectories use mkdir since their
        // parent now exists. Failures are not checked, so a later file creation raises the
        // IOException.
        if (!m_baseDirectory.exists())
        {
            // Will attempt to create entire tree.
            m_baseDirectory.mkdirs();
        }
        if (!m_sharedDirectory.exists())
        {
            m_sharedDirectory.mkdir();
        }
        if (!m_transientDirectory.exists())
        {
            m_transientDirectory.mkdir();
        }
    }

    // Creates new term file with the given name in the provided directory.
    private static File createNewFile(File directory, CharArrayReference useFileName)
        throws IOException
    {
        assert useFileName!=null:
            "FileSystemPageService::createNewFile(): useFileName is null.";

        // Construct file and create. Assume allowed in case already exists.
        final File file=new File(directory, useFileName.toString());
        // The boolean result is ignored, so an existing file with this name is reused rather than
        // rejected.
        file.createNewFile();

        // Return file.
        return file;
    }

    // Looks for a term file with the given name in the provided directory.
    // If found, the file handle is returned, otherwise a new file is created.
    private static File lookupFile(File directory, CharArrayReference useFileName)
        throws IOException
    {
        // Generate pathname and attempt to find it.
        final File file=new File(directory, useFileName.toString());
        // Checking existence first and then creating is not atomic, but createNewFile leaves a
        // file that appeared meanwhile untouched.
        if (!file.exists())
        {
            // Create new file.
            file.createNewFile();
        }

        // Return the located file.
        return file;
    }
}

//
// end of file
//
