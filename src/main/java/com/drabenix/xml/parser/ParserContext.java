package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.OptionSource;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The services a parser asks of its environment: message reporting, names, namespaces and the
 * reading of external resources.
 */
public interface ParserContext extends OptionSource
{
    /**
     * Reports a message at a level (1 fatal, 2 error, 3 warning, ...). Returns false when the
     * caller must not go on (it then throws the message); true when the message was absorbed.
     */
    boolean addMessage(int level, TLMessageEnabled message);

    /**
     * The table qualified names are taken from. XMLParser's handler uses it only when the output
     * sequence has no table of its own, and only if it is not null.
     */
    QNameTable getNameTable();

    /**
     * The namespaces known to the context, or null.
     */
    PrefixMapping getPrefixMapping();

    /**
     * Passed through unchanged by DelegatingParserContext.
     */
    BufferAllocator getBufferAllocator();

    /**
     * Opens the resource with the given URI.
     */
    InputStream read(CharArrayReference uri) throws IOException, TLException;

    /**
     * Opens the resource with the given URI (namespace), trying the given locations.
     */
    InputStream read(CharArrayReference uri, Iterator<CharArrayReference> locations)
        throws IOException, TLException;

    /**
     * Reads the resource with the given URI into the output sequence.
     */
    void read(CharArrayReference uri, OutputSequence outputSequence) throws IOException, TLException;

    /**
     * Reads the resource with the given URI (namespace), trying the given locations, into the output sequence.
     */
    void read(CharArrayReference uri, Iterator<CharArrayReference> locations, OutputSequence outputSequence)
        throws IOException, TLException;
}
