package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;

import java.io.Closeable;
import java.io.InputStream;

/**
 * This implementation of Input Sequence source can be used to bridge
 * higher-level <code>InputSequenceSource</code> instances such as <code>MediaPart</code>
 * and <code>StreamDescriptor</code> instance to <code>Queriable</code> interface methods.
 */
public class InputStreamSource extends StreamDescriptorSource
{
    public InputStreamSource(StreamDescriptor streamDescriptor, InputStream stream)
    {
        super(streamDescriptor);
        m_source=stream;
    }
    
    public final Closeable getCloseable()
    {
        return m_source;
    }

    @Override
    public final boolean isInputStream()
    {
        return true;
    }

    @Override
    public final boolean isSocketChannel()
    {
        return false;
    }

    @Override
    public final boolean isOpen()
    {
        return m_source!=null;
    }

    @Override
    public final void close() 
        throws TLException
    {
        // Makes close idempotent; the second and later calls do nothing.
        if(m_source!=null)
        {
            try {
                m_streamDescriptor.close(m_source);
            } finally {
                // Cleared even when the descriptor's close throws, so the stream is never closed
                // twice and isOpen reports false.
                m_source=null;
            }
        }
    }

    private InputStream m_source;
}
