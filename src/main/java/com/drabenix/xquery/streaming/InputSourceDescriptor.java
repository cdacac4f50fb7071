/*
 * Adapts a SAX InputSource to a stream descriptor that yields the source's byte stream once.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * This is an implementation of <code>StreamDescriptor</code> which 
 * wraps an existing <code>InputSource</code> instance
 */
public class InputSourceDescriptor extends AbstractStreamDescriptor
{
    public InputSourceDescriptor(InputSource inputSource)
    {
        this.m_inputSource=inputSource;
    }

    @Override
    public final InputStream getStream(QueryRuntime runtime)
    {
        InputStream result=null;
        if(m_inputSource!=null)
        {
            // getByteStream returns null when the source holds only a character stream or a system
            // id, so the caller can get null even on the first call.
            result=m_inputSource.getByteStream();
            m_inputSource=null; // the input source instance is used only once
        }
        return result;
    }

    @Override
    public final void close(InputStream stream)
    {
        // An IOException from close is swallowed; a null stream throws NullPointerException.
        try { stream.close(); } 
        catch (IOException e) { }
    }

    public final StreamDescriptor newInstance(boolean nameOnly)
    {
        return new InputSourceDescriptor(m_inputSource);
    }

    private InputSource m_inputSource;
}
