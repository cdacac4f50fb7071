/*
 * Wraps a writer and forwards each write, append, flush and close to it one to one, so a subclass
 * that overrides one method changes only that path.
 */
package com.drabenix.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes every call straight to another writer (never through another method of
 * this one), so subclasses can override single methods and call super without recursion.
 */
public class DelegatingWriter extends Writer
{
    protected final Writer m_delegate;

    public DelegatingWriter(Writer delegate)
    {
        assert delegate != null : "DelegatingWriter(): delegate is null.";
        m_delegate = delegate;
    }

    public void write(int c) throws IOException
    {
        m_delegate.write(c);
    }

    public void write(char[] chars) throws IOException
    {
        m_delegate.write(chars);
    }

    public void write(char[] chars, int offset, int length) throws IOException
    {
        m_delegate.write(chars, offset, length);
    }

    public void write(String string) throws IOException
    {
        m_delegate.write(string);
    }

    public void write(String string, int offset, int length) throws IOException
    {
        m_delegate.write(string, offset, length);
    }

    /**
     * Returns this writer rather than the delegate's result, so chained appends keep passing
     * through this object and any subclass overrides.
     */
    public Writer append(CharSequence chars) throws IOException
    {
        m_delegate.append(chars);
        return this;
    }

    public Writer append(CharSequence chars, int start, int end) throws IOException
    {
        m_delegate.append(chars, start, end);
        return this;
    }

    public Writer append(char c) throws IOException
    {
        m_delegate.append(c);
        return this;
    }

    public void flush() throws IOException
    {
        m_delegate.flush();
    }

    /**
     * Closing this writer closes the wrapped writer too.
     */
    public void close() throws IOException
    {
        m_delegate.close();
    }
}
