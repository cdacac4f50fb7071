/*
 * Adapts a JSONSerializer so that its JSON text goes into an output sequence. The JSONSerializer
 * writes into a buffered inner Writer, which stores each chunk as text at level 1 with the
 * recorded depth delta. target must be called before any text is written, because it supplies the
 * sequence the writer stores into. setComplete marks completion and then flushes, which sends a
 * closing text with the final flag and marks the output sequence complete.
 */
package com.drabenix.xquery.serialize.json;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.serialize.Serializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class JSONBridge extends Serializer {
    private OutputSequence m_localOutputSequence;

    private int m_localDepthDelta;
    /**
     * Reused for every chunk, pointed at the writer's current buffer and range instead of a new
     * sequence per write.
     */
    private final CharArraySequence m_sequence = new CharArraySequence();

    private final Writer m_writer = new BufferedWriter(new Writer() {
        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            m_sequence.retarget(cbuf);
            m_sequence.reposition(off, len);

            try { m_localOutputSequence.storeText(1, m_sequence, m_localDepthDelta, false); }
            catch(final TLException ex) { throw new TLIOException(ex); }
        }

        @Override
        public void flush() throws IOException {
            // BufferedWriter also calls this flush during ordinary flushes, so the final empty
            // text and setComplete are sent only once completion has been marked.
            if(isComplete())
                try {
                    // Signals completion of the text
                    m_localOutputSequence.storeText(1, CharArrayReference.NULL_REFERENCE, m_localDepthDelta, true);
                    m_localOutputSequence.setComplete();
                }
                catch(final TLException ex) { throw new TLIOException(ex); }
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    });
    private boolean m_isComplete;
    private JSONSerializer m_jsonSerializer;

    public JSONBridge(final QueryRuntime engine) {
        // The JSONSerializer becomes the superclass target at depth 0 and writes through m_writer,
        // and the field assignment inside the call keeps it reachable for setOption.
        try { super.target(m_jsonSerializer = new JSONSerializer(engine, m_writer), 0); }
        catch(final TLException nevThr) { assert false : "Never thrown - we don't implement super.begin() and therefore this cannot be raised."; }
    }

    @Override
    public void setComplete() throws TLException {
        super.setComplete();
        // Must come before flushing the writer, which sends the final text only once completion is
        // marked; the writer stays open for the next use of this serializer.
        markAsComplete();
        try { m_writer.flush(); }
        catch(final TLIOException tlix) { throw (TLException) tlix.getTLException(); }
        catch(final IOException ex) { assert false : "Only a TLIOException should ever be raised (see the inline definition in the constructor)."; }
    }


    /** Only records the local output sequence and depth delta; the superclass target is left unchanged. */
    @Override
    public void target(final OutputSequence sequence, final int delta) throws TLException {
        m_localOutputSequence = sequence;
        m_localDepthDelta = delta;
        // Clears completion, so a reused bridge sends no final text on a flush until setComplete
        // is called again.
        m_isComplete = false;
    }

    /** Only the tig:jsonp-callback option is supported. */
    @Override
    public void setOption(final QueryRuntime engine, final QName name, final TypedValue value) throws TLException {
        final CharArrayReference ns = name.getNamespaceURI();
        // A null namespace, another namespace or another local name leaves the option ignored
        // without error.
        if(ns != null && ns.equals(Namespaces.TIG_URI) && name.getLocalName().equals("jsonp-callback"))
            m_jsonSerializer.setCallback(value.copy(true));
    }

    /** The default has no callback (one set by an earlier call's options does not stay). */
    @Override
    public void useDefaultOptions() { m_jsonSerializer.setCallback((String) null); }

    protected final void markAsComplete() { m_isComplete = true; }
    protected final boolean isComplete() { return m_isComplete; }
}
