package com.drabenix.xquery.streaming;

import java.io.ByteArrayInputStream;

/**
 * A useful null-object to provide a valid, empty document-body for provide(..,inputStream).
 */
public final class NullStream extends ByteArrayInputStream
{

    /**
     * Shared instance; it holds no bytes, so read always reports end of stream at once.
     */
    private final static NullStream INSTANCE = new NullStream();

    /**
     * Private constructor ensures only one instance is created.
     */
    private NullStream()
    {
        // Zero-length buffer makes the stream empty from the start.
        super(new byte[]{});
    }

    /**
     * @return the only instance of this NullStream.
     */
    static public NullStream getInstance()
    {
        return INSTANCE;
    }

}
