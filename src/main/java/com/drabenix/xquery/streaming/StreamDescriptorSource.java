package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;
import com.drabenix.xquery.streaming.nio.SelectableByteChannelSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class serves as an abstraction over the two flavors (sockets and streams) of StreamDescriptor sources.
 * <p/>
 * This abstraction merely collects together the two flavors of StreamDescriptor; the actual reading is handled
 * elsewhere.
 */
public abstract class StreamDescriptorSource
{
    /**
     * Kept for both channel and stream sources so callers can always get back to the descriptor.
     */
    protected final StreamDescriptor m_streamDescriptor;

    protected StreamDescriptorSource(final StreamDescriptor streamDescriptor)
    {
        m_streamDescriptor = streamDescriptor;
    }

    public final StreamDescriptor getStreamDescriptor()
    {
        return m_streamDescriptor;
    }

    public abstract Closeable getCloseable();

    public abstract boolean isSocketChannel();

    public abstract boolean isInputStream();

    public abstract boolean isOpen();

    public abstract void close() throws IOException, TLException;

    /**
     * Overloads choose the flavor: a channel gives a socket-style source, an InputStream a stream
     * source.
     */
    public static StreamDescriptorSource create(final StreamDescriptor streamDescriptor,
                                                final SelectableByteChannel channel)
    {
        return new SelectableByteChannelSource(streamDescriptor, channel);
    }

    public static StreamDescriptorSource create(final StreamDescriptor streamDescriptor, InputStream inStream)
    {
        return new InputStreamSource(streamDescriptor, inStream);
    }

}
