/*
 * Forwards each ParserContext call unchanged to the context given at construction, returning its
 * result and letting its exceptions through. Subclasses override only the calls they change and
 * inherit the forwarding for the rest.
 */
package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A parser context that passes every request on to another one; subclasses override what they change.
 */
public class DelegatingParserContext implements ParserContext
{
    /**
     * The wrapped context. It is set once and every method of this class goes through it.
     */
    private final ParserContext m_context;

    public DelegatingParserContext(ParserContext context)
    {
        // With assertions disabled, a null context is accepted, and the first forwarded call then
        // fails with a NullPointerException.
        assert context != null : "DelegatingParserContext::DelegatingParserContext(): context is null.";
        m_context = context;
    }

    /**
     * The wrapped context's answer is returned as is, so it alone decides whether the message is
     * absorbed or the caller must throw.
     */
    public boolean addMessage(int level, TLMessageEnabled message)
    {
        return m_context.addMessage(level, message);
    }

    public QNameTable getNameTable()
    {
        return m_context.getNameTable();
    }

    public PrefixMapping getPrefixMapping()
    {
        return m_context.getPrefixMapping();
    }

    public BufferAllocator getBufferAllocator()
    {
        return m_context.getBufferAllocator();
    }

    public CharArrayReference getOption(QName optionName)
    {
        return m_context.getOption(optionName);
    }

    public InputStream read(CharArrayReference uri) throws IOException, TLException
    {
        return m_context.read(uri);
    }

    public InputStream read(CharArrayReference uri, Iterator<CharArrayReference> locations)
        throws IOException, TLException
    {
        return m_context.read(uri, locations);
    }

    public void read(CharArrayReference uri, OutputSequence outputSequence) throws IOException, TLException
    {
        m_context.read(uri, outputSequence);
    }

    public void read(CharArrayReference uri, Iterator<CharArrayReference> locations, OutputSequence outputSequence)
        throws IOException, TLException
    {
        m_context.read(uri, locations, outputSequence);
    }
}
