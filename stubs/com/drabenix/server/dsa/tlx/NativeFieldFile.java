// Stand-in for the database server's native document file (host program, not available here).
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;

import java.io.OutputStream;

/**
 * The stored form of one document.
 */
public interface NativeFieldFile
{
    /**
     * Opens the document.
     *
     * @param documentId     the document's name in its collection
     * @param isWrite        true to write the document
     * @param isPartialUpdate  true to update a document that exists, false to store a new one
     */
    void open(String documentId, boolean isWrite, boolean isPartialUpdate) throws TLException;

    /**
     * Returns the stream the document's content is written to, once opened for writing.
     */
    OutputStream getOutputStream();

    void close() throws TLException;
}
