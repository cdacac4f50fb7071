package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.PropertyAccessor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Serializer implementation for text output.
 */
public class TextSerializer extends Serializer {
    /** char buffer */
    private char[] m_buffer = new char[4096];
    
    /** current count */
    private int m_count;
    
    /** character array sequence */
    private CharArraySequence m_charArraySequence = new CharArraySequence(m_buffer);
    
    /** Is storeDocument called */
    private boolean m_isDocumentWritten;
    
    /** Is serialization ended */ 
    private boolean m_isTerminated;
    
    /** target of the text and its depth */
    private OutputSequence m_outputSequence;
    private int m_depth;
    
    /**
     * Constructs a text serializer.
     */
    public TextSerializer() {
        try {
            // The decorated sequence writes XML to the local stream or writer, which buffer it
            // here and pass it on as text events to the sequence given to target().
            super.target(new OutputSequenceSerializer(new LocalOutputStream(), new LocalWriter()), 0);
        } catch (TLException e) {
            // TLException from targeting is only checked when assertions are enabled; otherwise it
            // is silently dropped.
            assert false : "it'll never happen...";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.module.custom.RedirectOutputSequence#target(com.drabenix.xml.io.OutputSequence, int)
     */
    public void target(OutputSequence targetSequence, int depthDelta) throws TLException {
        m_outputSequence = targetSequence;
        m_depth = depthDelta;
        
        // below depth 0 the text goes into an enclosing document: none is started or ended
        m_isDocumentWritten = depthDelta > 0;
        m_isTerminated = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xml.io.PropertyAccessor#storeDocument(com.drabenix.util.CharArrayReference)
     */
    public void storeDocument(CharArrayReference baseURI,
                                    PropertyAccessor properties) throws TLException {
        // Marked first so flushData will not emit a second document start.
        m_isDocumentWritten = true;
        m_outputSequence.storeDocument(baseURI, properties);
    }

    /**
     * Errors go to the target, so a file being written back hears of a fatal one.
     */
    public void notify(com.drabenix.util.log.Priority priority, TLException exception) throws TLException {
        m_outputSequence.notify(priority, exception);
    }

    /**
     * The XML declaration goes to the target, which writes it (a file takes on its encoding).
     */
    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference markup) throws TLException {
        if (m_depth == 0)
            m_outputSequence.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xml.io.Output#endDocument()
     */
    public void endDocument() throws TLException {
        end();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xml.io.BranchCompletionListener#setComplete()
     */
    public void setComplete() throws TLException {
        try {
            end();
        } finally {
            // The target's completion runs even if the final flush throws.
            m_outputSequence.setComplete();
        }
    }

    /**
     * Complete serialization.
     * 
     * @throws TLException error during serialization.
     */
    private void end() throws TLException {
        // The flag makes end run only once, whether reached through endDocument or setComplete.
        if (!m_isTerminated) {
            m_isTerminated = true;
            // Completing the XML writer moves its text here. Any remaining buffered text is sent
            // as the final chunk, possibly empty, before the document ends.
            super.setComplete();
            m_charArraySequence.reposition(0, m_count);
            m_count = 0;
            m_outputSequence.storeText(1, m_charArraySequence, m_depth, true);
            if (m_depth == 0)
                m_outputSequence.endDocument();
        }
    }
    
    /**
     * Adopt data from char buffer.
     * This method takes care of calling super.storeDocument if it has not been called.
     * 
     * @throws IOException error during adoption.
     */
    private void flushData() throws IOException {
        try {
            // The document start is emitted lazily, right before the first text is passed on.
            if (!m_isDocumentWritten) {
                m_isDocumentWritten = true;
                m_outputSequence.storeDocument(null);
            }
            
            if (m_count > 0) {
                m_charArraySequence.reposition(0, m_count);
                // The count is reset before passing the text on, so a failure downstream does not
                // resend the same characters.
                m_count = 0;
                m_outputSequence.storeText(1, m_charArraySequence, m_depth, false);
            }
        } catch (TLException e) {
            // Wrapped so the Writer and OutputStream methods can report it as an IOException.
            throw new TLIOException(e);
        }
    }
    
    /**
     * Writer implementation.
     */
    private class LocalWriter extends Writer {
        /*
         * (non-Javadoc)
         * 
         * @see java.io.Writer#flush()
         */
        public void flush() throws IOException {
            flushData();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.Writer#close()
         */
        public void close() throws IOException {
            flush();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.Writer#write(int)
         */
        public void write(int c) throws IOException {
            // The buffer is flushed only when full, so one character always fits afterwards.
            if (m_count == m_buffer.length) {
                flushData();
            }
            
            m_buffer[m_count] = (char) c;
            m_count++;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.Writer#write(char[], int, int)
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            int l;
            // Fills the buffer to exactly 4096 characters, flushes, and repeats; for example 10000
            // characters into an empty buffer flush 4096 twice and leave 1808 buffered.
            while (m_count + len > m_buffer.length) {
                l = m_buffer.length - m_count;
                System.arraycopy(cbuf, off, m_buffer, m_count, l);
                m_count += l;
                flushData();
                off += l;
                len -= l;
            }
            
            if (len > 0) {
                System.arraycopy(cbuf, off, m_buffer, m_count, len);
                m_count += len;
            }
        }
    }

    /**
     * OutputStream implementation.
     */
    private class LocalOutputStream extends OutputStream {
        /*
         * (non-Javadoc)
         * 
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
            if (m_count == m_buffer.length) {
                flushData();
            }
            
            // Each byte becomes one char with sign extension, so bytes of 0x80 and above become
            // chars from U+FF80 upward; no character decoding takes place.
            m_buffer[m_count] = (char) b;
            m_count++;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int off, int len) throws IOException {
            int l;
            // Same chunking as the writer, one byte per char, flushing each time the buffer
            // reaches 4096.
            while (m_count + len > m_buffer.length) {
                l = m_buffer.length - m_count;
                
                for (int i = 0; i < l; i++) {
                    m_buffer[m_count] = (char) b[off + i];
                    m_count++;
                }
                
                flushData();
                off += l;
                len -= l;
            }
            
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    m_buffer[m_count] = (char) b[off + i];
                    m_count++;
                }
            }
        }
    }
}
