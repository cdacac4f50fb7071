/*
 * Collects text written through a UTF-8 marshalling serializer into a 4096-byte buffer and sends
 * it to the target as binary chunks labelled with the content type. The constructor routes the
 * superclass's decorated sequence into LocalOutputStream; target only records where the chunks go
 * and at what depth. A full buffer is sent as an incomplete chunk, and a document is opened first
 * if none was started. endDocument or setComplete sends the rest as the final chunk once, then
 * closes the document at depth 0.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.PropertyAccessor;

import java.io.IOException;
import java.io.OutputStream;

public class BinarySerializer extends Serializer
    {
    private final CharArrayReference m_contentType;
    /**
     * Pending bytes are m_buffer[0, m_count); m_count returns to 0 after each chunk is sent.
     */
    private byte[] m_buffer;
    private int m_count;
    /**
     * Set once a document has been opened, so flushData opens an unnamed one only if nothing else
     * did.
     */
    private boolean m_isDocumentWritten;
    private OutputSequence m_outputSequence;
    private int m_depth;
    /**
     * Makes end run once per target call, since both endDocument and setComplete reach it.
     */
    private boolean m_isTerminated;
    
    public BinarySerializer(CharArrayReference contentType)
        {
        m_contentType = contentType;
        m_buffer = new byte[4096]; // 4K
        
        // we use OutputSequenceSerializer.newInstanceUTF8()
        // as a marshaller for our hand-written serialized flow
        try
            {
            // Text written by the UTF-8 serializer lands in LocalOutputStream, which buffers it
            // into m_buffer. The decorated sequence is set here; target() below only takes the
            // destination of the binary chunks.
            super.target(OutputSequenceSerializer.newInstanceUTF8(new LocalOutputStream()), 0);
            }
        catch (TLException e)
            {
            assert(false): "it'll never happen...";
            }
        }

    @Override
    public void target(OutputSequence outputSequence, int outputSequenceDepth) throws TLException
        {
        m_outputSequence = outputSequence;
        m_depth = outputSequenceDepth;
        // A positive depth means an enclosing document is already open: none is started or ended.
        m_isDocumentWritten = m_depth > 0; // i.e. someone else already started a document!
        // Cleared so the serializer can end again after being retargeted.
        m_isTerminated = false;
        }

    @Override
    public void storeDocument(CharArrayReference documentUri, PropertyAccessor annotation) throws TLException
        {
        m_isDocumentWritten = true;
            
        m_outputSequence.storeDocument(documentUri, annotation);
        }
    
    @Override
    public void endDocument() throws TLException
        {
        end();
        }
    
    @Override
    public void setComplete() throws TLException
        {
        try
            {
            end();
            }
        finally
            {
            m_outputSequence.setComplete();
            }
        }

    private void end() throws TLException
        {
        if (!m_isTerminated)
            {
            m_isTerminated = true;
            // The marshaller writes through a buffered writer: completing it moves its text here.
            super.setComplete();

            // The final chunk is always sent and flagged complete, even when m_count is 0, so the
            // target gets a closing binary item.
            m_outputSequence.storeBinary(1, m_contentType, m_buffer, 0, m_count, m_depth, true);
            m_count = 0;

            // At depth 0 this serializer owns the document and closes it; inside an enclosing
            // document it leaves the document open.
            if (m_depth == 0)
                m_outputSequence.endDocument();
            }
        }
    
    private void flushData() throws IOException
        {
        try
            {
            if (!m_isDocumentWritten)
                {
                m_isDocumentWritten = true;
                // Opens a document with no URI before the first chunk when depth is 0 and
                // storeDocument was never called.
                m_outputSequence.storeDocument(null);
                }
            
            if (m_count > 0)
                {
                m_outputSequence.storeBinary(1, m_contentType, m_buffer, 0, m_count, m_depth, false);
                m_count = 0;
                }
            }
        catch (TLException e)
            {
            // Wrapped because OutputStream methods may only throw IOException.
            throw new TLIOException(e);
            }
        }

    private class LocalOutputStream extends OutputStream
        {
        @Override
        public void write(int b) throws IOException
            {
            // A full buffer is sent before the new byte is stored; for example, the 4097th byte
            // first sends 4096 bytes.
            if (m_count == m_buffer.length)
                flushData();

            m_buffer[m_count] = (byte)b;
            m_count++;
            }

        @Override
        public void write(byte[] b,
                int off,
                int len) throws IOException
            {
            // handled in buffer-sized chunks
            while (m_count + len > m_buffer.length)
                {
                // Fills the remaining space exactly, sends the full buffer and goes on with the
                // rest. For example, m_count 4000 and len 300 copies 96 bytes, flushes, then
                // copies the other 204.
                int l = m_buffer.length - m_count;
                System.arraycopy(b, off, m_buffer, m_count, l);
                m_count += l;
                flushData();
                off += l;
                len -= l;
                }

            // The tail fits without flushing. A buffer filled exactly stays full until the next
            // write or end sends it.
            if (len > 0)
                {
                System.arraycopy(b, off, m_buffer, m_count, len);
                m_count += len;
                }
            }
        }
    }
