package com.drabenix.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that passes every call straight to another reader; subclasses override what they
 * watch or change.
 */
public class DelegatingReader extends Reader
{
    protected final Reader m_delegate;

    public DelegatingReader(Reader delegate)
    {
        assert delegate != null : "DelegatingReader(): delegate is null.";
        m_delegate = delegate;
    }

    public int read() throws IOException
    {
        return m_delegate.read();
    }

    /**
     * Goes straight to the delegate; a subclass watching reads must override each read method,
     * since none calls another here.
     */
    public int read(char[] chars) throws IOException
    {
        return m_delegate.read(chars);
    }

    public int read(char[] chars, int offset, int length) throws IOException
    {
        return m_delegate.read(chars, offset, length);
    }

    public void close() throws IOException
    {
        m_delegate.close();
    }
}
