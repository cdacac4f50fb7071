/*
 * Serves a fixed collection of input streams one at a time through a single iterator created at
 * construction, and builds a fresh descriptor over the same streams by resetting them.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * This is an implementation of <code>StreamDescriptor</code> interface
 * which wraps a collection of <code>InputStream</code> instances.
 */
public class InputStreamDescriptor extends AbstractStreamDescriptor
{
    public InputStreamDescriptor(InputStream stream)
    {
        this(Collections.singleton(stream));
    }

    public InputStreamDescriptor(Collection<InputStream> inputStreams)
    {
        this.m_inputStreams=inputStreams;
        m_iterator=m_inputStreams.iterator();
    }

    @Override
    public final InputStream getStream(QueryRuntime runtime)
    {
        // Each call advances the shared iterator, returning streams in the collection's iteration
        // order and null once all have been handed out.
        return m_iterator.hasNext() ? m_iterator.next() : null;
    }

    @Override
    public final void close(InputStream stream)
    {
        try { stream.close(); } 
        catch (IOException e) { }
    }

    @Override
    public final StreamDescriptor newInstance(QueryRuntime runtime, boolean nameOnly)
    {
        for(InputStream stream: m_inputStreams)
        {
            // reset fails when the stream has no mark or does not support marking; the failure is
            // ignored, so the new descriptor may hand out streams positioned where they were left.
            try { stream.reset(); }
            catch (IOException e) { }
        }
        return new InputStreamDescriptor(m_inputStreams);
    }

    private final Collection<InputStream> m_inputStreams;
    private final Iterator<InputStream> m_iterator;
}
