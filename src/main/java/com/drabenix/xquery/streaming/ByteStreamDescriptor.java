package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A simple implementation of the stream descriptor which is based on a byte array
 * or a {@link java.lang.String} instance. A String instance is converted to bytes
 * using <code>getBytes</code> method.
 * This stream descriptor will treat it's entirety as a document upon construction
 */
public class ByteStreamDescriptor extends AbstractStreamDescriptor
{
	public ByteStreamDescriptor(String data, boolean wellFormed)
    {
        m_wellFormed=wellFormed;
        // Converted with the platform default charset, so the same text can give different bytes
        // on different systems.
        m_bytes = data.getBytes();
    }

	public ByteStreamDescriptor(String data)
    {
        m_wellFormed=true;
        m_bytes = data.getBytes();
    }
	
	public ByteStreamDescriptor(byte[] data, boolean wellFormed)
    {
        // The array is held without copying; later changes by the caller show up in subsequent
        // streams.
        m_bytes = data;
        m_wellFormed=wellFormed;
    }

	public ByteStreamDescriptor(byte[] data)
    {
        m_bytes = data;
        m_wellFormed=true;
    }
	
    /**
     * {@inheritDoc}
     */
    public InputStream getStream(QueryRuntime runtime) throws TLException 
    {
        // Every call returns a new stream over the same bytes, so the document can be read more
        // than once.
        return new ByteArrayInputStream(m_bytes);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWellFormed() { return m_wellFormed; }

    /**
     * {@inheritDoc}
     */
    public void close(InputStream stream) throws TLException 
    {
        try { stream.close(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Takes no runtime, so this overloads rather than overrides newInstance(QueryRuntime,
     * boolean).
     */
    public StreamDescriptor newInstance(boolean error) 
    {
		return this;
	}

    private boolean m_wellFormed;
    private byte[] m_bytes;
}
