/*
 * Wraps an input stream and forwards reads, skips, available and close to it unchanged. mark and
 * reset are not forwarded, so they keep InputStream's defaults and marking is unsupported.
 */
package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that passes every call straight to another stream; subclasses override what
 * they watch or change.
 */
public class DelegatingInputStream extends InputStream
{
    protected final InputStream m_delegate;

    public DelegatingInputStream(InputStream delegate)
    {
        assert delegate != null : "DelegatingInputStream(): delegate is null.";
        m_delegate = delegate;
    }

    public int read() throws IOException
    {
        return m_delegate.read();
    }

    /**
     * Forwarded directly rather than through read(byte[], int, int), so a subclass that overrides
     * only that method doesn't see these calls.
     */
    public int read(byte[] bytes) throws IOException
    {
        return m_delegate.read(bytes);
    }

    public int read(byte[] bytes, int offset, int length) throws IOException
    {
        return m_delegate.read(bytes, offset, length);
    }

    public long skip(long count) throws IOException
    {
        return m_delegate.skip(count);
    }

    public int available() throws IOException
    {
        return m_delegate.available();
    }

    public void close() throws IOException
    {
        m_delegate.close();
    }
}
