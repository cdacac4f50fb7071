package com.drabenix.xquery.paging;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;

import java.io.IOException;
import java.util.List;

/**
 * The page service is an abstraction for temporary storage.
 */
public interface PageService
{
    /*
     * Returns a unique session instance. The session should be passed to
     * other API methods on page storage and retrieval.
     */
    PageSession begin()
            throws IOException, TLException;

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
    PageSession begin(CharArrayReference identifier, long retainTime)
            throws IOException, TLException;

    /**
     * Writes a block of data; the page service returns a page key, which
     * may be used later to retrieve the block data.
     *
     * @param session current page storage session.
     * @param sourceData source data block.
     *
     * @return a key to the page.
     */
    PageKey page(PageSession session, Buffer sourceData)
            throws IOException, TLException;

    /**
     * Writes a stream of data; the page service returns a page key, which
     * may be used later to retrieve the stream data.
     *
     * @param session current page storage session.
     * @param pages set of backing pages, which may be used to build the stream.
     *
     * @return stream to which data should be written.
     */
    PageWriter page(PageSession session, List<PageKey> pages)
            throws IOException;

    /**
     * Retrieves a block of data identified by the given key.
     *
     * @param session current page storage session.
     * @param pageKey page key, which references the target block.
     * @param bufferAllocator allocator for new buffer, if required.
     *
     * @return a buffer containing the retrieved data.
     */
    Buffer retrieve(PageSession session, PageKey pageKey, BufferAllocator bufferAllocator)
            throws IOException, TLException;
    
    /**
     * Retrieves a block of data identified by the given key.
     *
     * @param session current page storage session.
     * @param pageKey page key, which references the target block.
     * @param targetData retrieval buffer.
     *
     * @return a buffer containing the retrieved data.
     */
    Buffer retrieve(PageSession session, PageKey pageKey, Buffer targetData)
            throws IOException, TLException;
 
    /**
     * Retrieves set of blocks as a data stream.
     *
     * @param session current page storage session.
     * @param pages set of backing pages, which may be used to build the stream.
     *
     * @return a page reader, which may be used to access the underlying data.
     */
    PageReader retrieve(PageSession session, List<PageKey> pages)
            throws IOException, TLException;

    /*
     * Ends the current session, causing any temporary pages for that session
     * to be disposed.
     *
     * @param session the session to end.
     */
    void end(PageSession session)
            throws IOException, TLException;

    /*
     * Ends the specified session, causing any temporary pages for that session
     * to be disposed.
     *
     * @param identifier the session identifier to invalidate.
     */
    void end(CharArrayReference identifier)
            throws IOException, TLException;
}

//
// end of file
//
