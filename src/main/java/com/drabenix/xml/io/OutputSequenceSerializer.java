package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Writes output sequence events as XML text. An element's start tag stays open while its
 * namespaces and attributes arrive; it is ended with '&gt;', or '/&gt;' for an empty element, when
 * the next node comes, and end tags are written as the depth falls back. Adjacent atomic values
 * are separated by a space unless {@link #noSpacesBetweenResults()} was called. Binary data goes
 * to the output stream unencoded at the top, as base64 CDATA inside an element.
 */
public class OutputSequenceSerializer extends AbstractOutputSequence
{
    private static final CharArrayReference XMLNS = new CharString("xmlns");

    protected OutputStream m_outputStream;            // May be null when writing to a writer only.
    protected Writer m_writer;
    protected Stack<CharArrayReference> m_stack;      // Prefix and local name of each open element; null name: no end tag.
    protected boolean m_streaming;                    // True while an incomplete node awaits its next part.
    protected int m_depth;                            // Depth of the innermost open element, -1 if none.
    protected Boolean m_closeLastElement;             // TRUE: pending start tag ends with '>', FALSE: with '/>'.

    protected String m_encoding;                      // Null when writing to a caller's writer.
    private final boolean m_isXMLDeclarationWritten;
    private boolean m_isSpaceBetweenResults;
    private boolean m_lastWasAtomic;                  // True right after an atomic value.
    private Base64Encoder m_base64;                   // Encodes binary data inside an element.

    private static final char[] XML_DECLARATION_OPENER = "<?xml version=\"".toCharArray();

    public OutputSequenceSerializer(OutputStream outputStream, String encoding) throws UnsupportedEncodingException
    {
        this(outputStream, encoding, true);
    }

    /**
     * @param isXMLDeclarationWritten  False if stored XML declarations are left out.
     */
    public OutputSequenceSerializer(OutputStream outputStream, String encoding, boolean isXMLDeclarationWritten)
        throws UnsupportedEncodingException
    {
        this(outputStream, new OutputStreamWriter(outputStream, encoding), isXMLDeclarationWritten);
        // Set after the chained constructor so the XML declaration names the encoding the writer
        // actually uses.
        m_encoding = encoding;
    }

    /**
     * Writes text to the writer and binary data to the stream (which may be null).
     */
    public OutputSequenceSerializer(OutputStream outputStream, Writer writer)
    {
        this(outputStream, writer, true);
    }

    public OutputSequenceSerializer(Writer writer, SerializationOptions options)
    {
        this(null, writer, options.isXMLDeclarationWritten());
    }

    private OutputSequenceSerializer(OutputStream outputStream, Writer writer, boolean isXMLDeclarationWritten)
    {
        assert writer != null : "OutputSequenceSerializer::OutputSequenceSerializer(): writer is null.";
        m_outputStream = outputStream;
        m_writer = writer;
        m_isXMLDeclarationWritten = isXMLDeclarationWritten;
        m_isSpaceBetweenResults = true;
        m_stack = new Stack<CharArrayReference>();
        m_depth = -1;
    }

    /**
     * Returns a serializer writing UTF-8 to the stream.
     */
    public static OutputSequenceSerializer newInstanceUTF8(OutputStream outputStream)
    {
        try
         {
            return new OutputSequenceSerializer(outputStream, "UTF-8");
         }
        catch (UnsupportedEncodingException e)
         {
            // This cannot happen in practice, because every Java platform supports UTF-8.
            throw new IllegalStateException(e);
         }
    }

    /**
     * Writes adjacent atomic values without a space between them.
     */
    public final void noSpacesBetweenResults()
    {
        m_isSpaceBetweenResults = false;
    }

    /**
     * Forgets the open elements.
     */
    public final void reset()
    {
        // Open elements are dropped without writing their end tags.
        m_stack.clear();
        m_depth = -1;
        m_closeLastElement = null;
        m_streaming = false;
        m_lastWasAtomic = false;
    }

    public final void flush() throws TLException
    {
        try
         {
            m_writer.flush();
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        // A new document first ends everything still open from earlier output.
        closeElements(0, null);
    }

    public void endDocument() throws TLException
    {
        closeElements(0, null);
    }

    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference markup) throws TLException
    {
        if (!m_isXMLDeclarationWritten)
            return;
        closeElements(0, null);
        try
         {
            m_writer.write(XML_DECLARATION_OPENER);
            m_writer.write(version != null ? version.toString() : "1.0");
            m_writer.write('"');
            // The constructor's encoding wins, since the writer encodes with it. With a caller's
            // writer the stored encoding is used, and with neither the attribute is left out.
            final String encodingName = m_encoding != null ? m_encoding : encoding != null ? encoding.toString() : null;
            if (encodingName != null)
                m_writer.write(" encoding=\"" + encodingName + '"');
            if (standalone != null)
                m_writer.write(" standalone=\"" + standalone + '"');
            m_writer.write("?>");
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
                                        CharArrayReference internalSubset, DocTypeMarkup markup, boolean complete)
        throws TLException
    {
        closeElements(0, null);
        try
         {
            m_writer.write("<!DOCTYPE");
            // Without markup each part is preceded by a single space, and nothing stands before
            // the '>'.
            write(markup != null ? markup.getWhiteSpaceBeforeName() : CharArrayReference.SPACE);
            write(name);
            if (externalId != null)
             {
                write(markup != null ? markup.getWhiteSpaceBeforeExternalId() : CharArrayReference.SPACE);
                write(externalId);
             }
            if (internalSubset != null)
             {
                write(markup != null ? markup.getWhiteSpaceBeforeMarkup() : CharArrayReference.SPACE);
                m_writer.write('[');
                write(internalSubset);
                m_writer.write(']');
             }
            if (markup != null)
                write(markup.getWhiteSpaceBeforeClosingtag());
            m_writer.write('>');
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // xmlns="uri", or xmlns:prefix="uri".
        writeAttribute(prefix != null ? XMLNS : null, prefix != null ? prefix : XMLNS, uri, markup, complete);
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        writeAttribute(prefix, name.getLocalName(), value, markup, complete);
    }

    /**
     * Writes [prefix:]localName="value"; a value that isn't complete is continued by the next call.
     */
    private void writeAttribute(CharArrayReference prefix, CharArrayReference localName, CharArrayReference value,
                                AttributeMarkup markup, boolean complete) throws TLException
    {
        try
         {
            final char quote = markup != null ? markup.getQuoteType() : '"';
            // While streaming, only the next piece of the value is written, because the name and
            // opening quote came with the first piece.
            if (!m_streaming)
             {
                write(markup != null ? markup.getWhiteSpaceBeforeName() : CharArrayReference.SPACE);
                if (prefix != null)
                 {
                    write(prefix);
                    m_writer.write(':');
                 }
                write(localName);
                writeEquals(markup, quote);
             }
            encodeAttributeValue(value, quote);
            if (complete)
                m_writer.write(quote);
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
        m_streaming = !complete;
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        // Elements at this depth or deeper are closed first, so a binary node at depth 0 leaves no
        // element open and goes to the stream.
        closeElements(depth, null);
        try
         {
            if (m_depth >= 0)
             {
                // Inside an element the bytes become base64 text in a CDATA section, as the readers
                // of stored procedures and modules decode it.
                if (!m_streaming)
                    m_base64 = new Base64Encoder();
                m_base64.encode(buffer, offset, length);
                if (complete)
                    m_base64.end();
                // storeCData reads and sets the same m_streaming flag, so a multi-part binary node
                // becomes one CDATA section.
                storeCData(nodeId, m_base64.getEncodedBytes(), depth, complete);
                return;
             }
            // Text buffered in the writer must reach the stream before the raw bytes, or the
            // output order would change.
            m_writer.flush();
            // With no stream the bytes are dropped.
            if (m_outputStream != null)
                m_outputStream.write(buffer, offset, length);
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeElements(depth, null);
        try
         {
            // Example: a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>.
            if (!m_streaming)
                m_writer.write("<![CDATA[");
            // "]]>" inside the data ends one section and starts another.
            m_writer.write(value.toString().replace("]]>", "]]]]><![CDATA[>"));
            if (complete)
                m_writer.write("]]>");
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
        m_streaming = !complete;
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeElements(depth, null);
        try
         {
            if (!m_streaming)
                m_writer.write("<!--");
            // Comment text is written unescaped.
            write(value);
            if (complete)
                m_writer.write("-->");
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
        m_streaming = !complete;
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Siblings and deeper elements are ended first. The new start tag stays open for
        // namespaces and attributes until the next node decides between '>' and '/>'.
        closeElements(depth, isEmpty ? Boolean.FALSE : Boolean.TRUE);
        // The depth may be at most one deeper than the innermost open element.
        assert m_depth + 1 >= depth : "OutputSequenceSerializer::storeElement(): " + name + " has no parent.";
        try
         {
            m_writer.write('<');
            if (prefix != null)
             {
                write(prefix);
                m_writer.write(':');
             }
            write(name.getLocalName());
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
        // The prefix is copied: the caller may reuse its buffer before the end tag is written.
        m_stack.push(isEmpty || prefix == null ? null : prefix.copy(true));
        // An empty element pushes nulls: it still takes a depth level, so closeElements pops it,
        // but no end tag is written.
        m_stack.push(isEmpty ? null : name.getLocalName());
        m_depth = depth;
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        closeElements(depth, null);
        try
         {
            if (!m_streaming)
             {
                m_writer.write("<?");
                write(target);
                // The separator goes only before a non-empty value; a null separator is written as
                // a space.
                if (value.length() > 0)
                    write(separator != null ? separator : CharArrayReference.SPACE);
             }
            write(value);
            if (complete)
                m_writer.write("?>");
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
        m_streaming = !complete;
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        assert value != null : "OutputSequenceSerializer::storeText(): value is null.";
        closeElements(depth, null);
        try
         {
            // The complete flag needs no handling here: text has no opener or closer, so
            // m_streaming is left unchanged.
            XMLEncoder.encodeText(m_writer, value);
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeElements(depth, null);
        try
         {
            // White space is written as given, without escaping.
            write(value);
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
        // Read before closeElements, which clears m_lastWasAtomic, so any node between two values
        // drops the space.
        final boolean isSpaced = m_lastWasAtomic && m_isSpaceBetweenResults;
        // An atomic value ends all open elements.
        closeElements(0, null);
        try
         {
            if (isSpaced)
                m_writer.write(' ');
            XMLEncoder.encodeText(m_writer, value);
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
        m_lastWasAtomic = true;
    }

    /**
     * Ends all open elements and flushes the writer.
     */
    public void setComplete() throws TLException
    {
        closeElements(0, null);
        m_lastWasAtomic = false;
        flush();
        // Closing to depth 0 pops every open element, so the stack is empty here.
        assert m_stack.isEmpty() : "OutputSequenceSerializer::setComplete(): m_stack is not empty.";
    }

    /**
     * Ends the pending start tag, then writes the end tags of the open elements at the depth or deeper.
     *
     * @param depth  The depth of the node that follows.
     * @param closeNext  How the start tag of the node that follows is to end (null: it has none).
     */
    protected void closeElements(int depth, Boolean closeNext) throws TLException
    {
        m_lastWasAtomic = false;
        try
         {
            // Ends the start tag left open by the previous element. Namespace and attribute events
            // don't call this, so they can still add to that tag.
            if (m_closeLastElement != null)
                m_writer.write(m_closeLastElement.booleanValue() ? ">" : "/>");
            m_closeLastElement = closeNext;
            // Example: with open elements at depths 0, 1 and 2, a node at depth 1 writes the end
            // tags for depths 2 and 1 and leaves m_depth at 0.
            while (m_depth >= 0 && depth <= m_depth)
             {
                // Each element has two entries; the name was pushed last, so it comes off first.
                final CharArrayReference name = m_stack.pop();
                final CharArrayReference prefix = m_stack.pop();
                if (name != null)
                 {
                    m_writer.write("</");
                    if (prefix != null)
                     {
                        write(prefix);
                        m_writer.write(':');
                     }
                    write(name);
                    m_writer.write('>');
                 }
                m_depth--;
             }
         }
        catch (IOException e)
         {
            handleIOException(e);
         }
    }

    protected void handleIOException(IOException e) throws TLException
    {
        // Every write failure becomes an ApplicationException with the IOException as its cause.
        throw new ApplicationException(e.getMessage(), e);
    }

    private void write(CharArrayReference value) throws IOException
    {
        // A null part writes nothing, which the optional markup pieces rely on.
        if (value != null)
            m_writer.write(value.getArray(), value.getOffset(), value.getLength());
    }

    private void writeEquals(AttributeMarkup markup, char quote) throws IOException
    {
        if (markup != null)
            write(markup.getWhiteSpaceBeforeEquals());
        m_writer.write('=');
        if (markup != null)
            write(markup.getWhiteSpaceAfterEquals());
        m_writer.write(quote);
    }

    /**
     * Writes an attribute value with '&amp;', '&lt;', the quote and white space other than spaces escaped.
     */
    private void encodeAttributeValue(CharArrayReference value, char quote) throws IOException
    {
        final char[] data = value.getArray();
        final int stop = value.getOffset() + value.getLength();
        int start = value.getOffset();
        for (int i = start; i < stop; i++)
         {
            final String escape;
            switch (data[i])
             {
                case '&': escape = "&amp;"; break;
                case '<': escape = "&lt;"; break;
                // Only the quote in use is escaped and the other kind is kept. Example: with '"',
                // a"b'c becomes a&quot;b'c.
                case '"': escape = quote == '"' ? "&quot;" : null; break;
                case '\'': escape = quote == '\'' ? "&apos;" : null; break;
                // Tabs and line breaks are escaped because an XML reader normalizes them to spaces
                // in attribute values.
                case '\t': escape = "&#x9;"; break;
                case '\n': escape = "&#xA;"; break;
                case '\r': escape = "&#xD;"; break;
                default: continue;
             }
            if (escape == null)
                continue;
            // Writes the run of plain characters before the escaped one.
            m_writer.write(data, start, i - start);
            m_writer.write(escape);
            start = i + 1;
         }
        // Writes the final run after the last escape.
        m_writer.write(data, start, stop - start);
    }
}
