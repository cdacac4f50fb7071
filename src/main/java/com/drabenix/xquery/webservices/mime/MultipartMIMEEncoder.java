/*
 * Writes a plain multipart MIME body, one part per encode call, with each part written to the
 * stream as soon as it is encoded. The constructor indexes the multipart binding's child part
 * bindings by name. Each encode call looks up the part binding, builds a fresh encoder for it from
 * its content type, and then runs one of two reusable command objects: attach loads the part's
 * values, and execute writes the part header, the encoded content and the part terminator. The two
 * commands are shared across calls, so each encode overwrites the previous part's state. begin
 * writes nothing, and end writes the multipart end-of-message marker, so the call order is begin,
 * any number of encode calls, then end.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.io.OutputStreamWriter;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.AbstractEncoder;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.mime.io.MIMEIOUtils;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * <b>MultipartMIMEEncoder</b>
 */

public class MultipartMIMEEncoder
extends AbstractEncoder
{
    /**
     * Passed to each part binding's encoder factory in getEncoder.
     */
    protected QueryRuntime m_queryRuntime;
    /**
     * Stored only here; the SOAP subclass adds a message-level Content-Type to it in begin.
     */
    protected MessageHeader m_header;
    /**
     * Cast from the constructor's MessageBinding, so passing any other binding kind fails with
     * ClassCastException.
     */
    protected MIMEMultipart m_binding;
    /**
     * Children of the multipart binding, in binding order; each is cast to MIMEContent when it is
     * indexed.
     */
    protected List<MessageBinding> m_partBindings;
    /**
     * Keyed by part name; if two children share a name, the later one replaces the earlier one
     * because put overwrites.
     */
    protected Map<QName, MessageBinding> m_nameToBindingMap;

    /**
     * Reused for every encode call: attach replaces all of its fields, so no command object is
     * allocated per part.
     */
    protected TypedValueCommand m_typedValueCommand;
    protected InputSequenceCommand m_inputSequenceCommand;

    /**
     * Part command whose content is a TypedValue.
     */
    protected class TypedValueCommand
    extends AbstractEncodeCommand
    {
        /**
         * Set by the constructor or by attach, and read by encodeContent.
         */
        protected TypedValue m_source;

        /**
         * Leaves every field null, so attach must run before execute.
         */
        protected TypedValueCommand()
        {
            super();
        }

        /**
         * The SOAP subclass uses this constructor to build a separate command for each queued
         * part.
         */
        protected TypedValueCommand(QName name, CharArrayReference contentType, CharArrayReference contentId, Encoder encoder, MIMEContent binding, TypedValue source)
        throws TLException
        {
            super(name, contentType, contentId, encoder, binding);
            m_source = source;
        }

        /**
         * Rebinds the reused instance; the super call sets the shared header fields before the
         * source is replaced.
         */
        protected void attach(QName name, CharArrayReference contentType, CharArrayReference contentId, Encoder encoder, MIMEContent binding, TypedValue source)
        throws TLException
        {
            super.attach(name, contentType, contentId, encoder, binding);
            m_source = source;
        }

        @Override
        protected void encodeContent(OutputStream outputStream)
        throws TLException
        {
            // The part's own encoder is run through its full begin, encode and end cycle, so each
            // part holds one complete encoding.
            m_encoder.begin(outputStream);
            m_encoder.encode(m_name, m_source, outputStream);
            m_encoder.end(outputStream);
        }
    }

    /**
     * Part command whose content is an InputSequence; apart from the source type it mirrors
     * TypedValueCommand.
     */
    protected class InputSequenceCommand
    extends AbstractEncodeCommand
    {
        protected InputSequence m_source;

        protected InputSequenceCommand()
        {
            super();
        }

        protected InputSequenceCommand(QName name, CharArrayReference contentType, CharArrayReference contentId, Encoder encoder, MIMEContent binding, InputSequence source)
        throws TLException
        {
            super(name, contentType, contentId, encoder, binding);
            m_source = source;
        }

        protected void attach(QName name, CharArrayReference contentType, CharArrayReference contentId, Encoder encoder, MIMEContent binding, InputSequence source)
        throws TLException
        {
            super.attach(name, contentType, contentId, encoder, binding);
            m_source = source;
        }

        @Override
        protected void encodeContent(OutputStream outputStream)
        throws TLException
        {
            m_encoder.begin(outputStream);
            m_encoder.encode(m_name, m_source, outputStream);
            m_encoder.end(outputStream);
        }
    }

    /**
     * Holds one part's header values and encoder; execute supplies the framing and subclasses
     * supply only the body bytes.
     */
    protected static abstract class AbstractEncodeCommand
    {
        protected QName m_name;
        protected CharArrayReference m_contentType;
        protected CharArrayReference m_contentId;
        protected Encoder m_encoder;
        protected MIMEContent m_binding;

        /**
         * Leaves fields null for instances that are filled later through attach.
         */
        protected AbstractEncodeCommand()
        {
        }

        protected AbstractEncodeCommand(QName name, CharArrayReference contentType, CharArrayReference contentId, Encoder encoder, MIMEContent binding)
        throws TLException
        {
            // The constructor and attach share one code path, so a rebound command and a new
            // command are in the same state.
            attach(name, contentType, contentId, encoder, binding);
        }

        protected void attach(QName name, CharArrayReference contentType, CharArrayReference contentId, Encoder encoder, MIMEContent binding)
        throws TLException
        {
            m_name = name;
            m_contentType = contentType;
            m_contentId = contentId;
            m_encoder = encoder;
            m_binding = binding;
        }

        /**
         * Header text goes through a writer, while the body is written straight to the raw stream
         * by encodeContent.
         */
        protected void execute(OutputStream outputStream)
        throws TLException
        {
            try
            {
                Writer writer = new OutputStreamWriter(outputStream);

                /*
                 * We set the following headers:
                 *
                 *  Content-Type
                 *  Content-ID
                 */
                MIMEIOUtils.writePartStart(m_contentType, m_contentId, writer);
                // Flushing here pushes any characters held by the writer onto the stream before
                // encodeContent writes to the stream directly, so the header bytes come before the
                // body.
                writer.flush();

                /*
                 * Generate the part content.
                 */
                encodeContent(outputStream);

                /*
                 * Terminate the part.
                 */
                MIMEIOUtils.writeLineBreak(writer);
                // The two line breaks together end the part.
                MIMEIOUtils.writeLineBreak(writer);

                writer.flush();
                // An IOException here is swallowed, while the same kind of failure in end is
                // rethrown as TLException.
                outputStream.flush();
            } catch (IOException ioException) {
                // I/O errors while writing a part are ignored.
            }
        }

        /**
         * Writes the part body directly to the stream, after the header has been flushed.
         */
        protected abstract void encodeContent(OutputStream outputStream)
        throws TLException;

    }

    /**
     * The SOAP subclass's constructor calls this one implicitly and sets the fields itself,
     * leaving both shared commands null.
     */
    public MultipartMIMEEncoder()
    {
    }

    public MultipartMIMEEncoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding)
    {
        assert queryRuntime != null: "MultiPartMIMEEncoder(): queryRuntime is null";
        assert header != null: "MultiPartMIMEEncoder(): header is null";
        assert binding != null: "MultiPartMIMEEncoder(): binding is null";

        m_queryRuntime = queryRuntime;
        m_header = header;
        // The cast happens before the children are read, so a binding of the wrong type fails
        // before any map is built.
        m_binding = (MIMEMultipart)binding;

        m_typedValueCommand = new TypedValueCommand();
        m_inputSequenceCommand = new InputSequenceCommand();

        m_partBindings = binding.getChildren();
        // Sized to the number of children, one entry per part unless names repeat.
        m_nameToBindingMap = new HashMap<>(m_partBindings.size());
        ListIterator bindingIterator = m_partBindings.listIterator();
        while (bindingIterator.hasNext())
        {
            // Every child must be a MIMEContent, otherwise this cast throws ClassCastException.
            MIMEContent content = (MIMEContent)bindingIterator.next();
            m_nameToBindingMap.put(content.getName(), content);
        }
    }

    /**
     * Invoked in once implementation of an Encoder interface.
     * See interface for complete specification.
     * This implementation does NOTHING.
     */
    @Override
    public void begin(OutputStream outputStream)
    throws TLException
    {
    }

    /**
     * Invoked once for each implementation of an Encoder interface.
     * See interface for complete specification.
     */
    public void encode(QName name, InputSequence inputSequence, OutputStream outputStream)
    throws TLException
    {
        assert name != null: "MultiPartMIMEEncoder::encode(): name is null";
        assert inputSequence != null: "MultiPartMIMEEncoder::encode(): inputSequence is null";
        assert outputStream != null: "MultiPartMIMEEncoder::encode(): outputStream is null";

        try
        {
            // A name with no binding yields null here; only the assertion below catches that, and
            // only when assertions are enabled.
            MIMEContent binding = (MIMEContent)m_nameToBindingMap.get(name);
            assert binding != null: "MultiPartMIMEEncoder::encode(): binding is null";
            CharArrayReference contentType = binding.getContentType();

            /*
             * No content ID is written for plain multipart MIME parts.
             */
            CharArrayReference contentId = null;
            // A new encoder is built on every call, so nothing from one part's encoder carries
            // into the next.
            Encoder encoder = getEncoder(binding);
            m_inputSequenceCommand.attach(name, contentType, contentId, encoder, binding, inputSequence);
            // The part is written immediately, unlike the SOAP subclass, which queues parts until
            // end.
            m_inputSequenceCommand.execute(outputStream);
        } catch (WSDLRuntimeException runtimeException) {
            // Unwraps the exception to its originator, so callers receive the original failure
            // rather than the wrapper.
            throw runtimeException.getOriginator();
        }
    }

    /**
     * Invoked once for each implementation of an Encoder interface.
     * See interface for complete specification.
     */
    public void encode(QName name, TypedValue value, OutputStream outputStream)
    throws TLException
    {
        assert name != null: "MultiPartMIMEEncoder::encode(): name is null";
        assert value != null: "MultiPartMIMEEncoder::encode(): typedValue is null";
        assert outputStream != null: "MultiPartMIMEEncoder::encode(): outputStream is null";

        try
        {
            // Same lookup and null case as in the InputSequence overload.
            MIMEContent binding = (MIMEContent)m_nameToBindingMap.get(name);
            assert binding != null: "MultiPartMIMEEncoder::encode(): binding is null";
            CharArrayReference contentType = binding.getContentType();

            /*
             * No content ID is written for plain multipart MIME parts.
             */
            CharArrayReference contentId = null;

            assert binding != null: "MultiPartMIMEEncoder::encode(): binding is null";
            Encoder encoder = getEncoder(binding);
            m_typedValueCommand.attach(name, contentType, contentId, encoder, binding, value);
            // Writes the part immediately through the shared TypedValueCommand.
            m_typedValueCommand.execute(outputStream);
        } catch (WSDLRuntimeException runtimeException) {
            throw runtimeException.getOriginator();
        }
    }

    /**
     * Invoked in once implementation of an Encoder interface.
     * See interface for complete specification.
     * This implementation writes the MIME end of message marker
     * to the output stream.
     */
    @Override
    public void end(OutputStream outputStream)
    throws TLException
    {
        try
        {
            // A new writer wraps the stream only to emit the marker; an IOException is wrapped in
            // TLException, unlike inside a part's execute.
            MIMEIOUtils.writeMultipartEOM(new OutputStreamWriter(outputStream));
        } catch (IOException ioException) {
            throw new TLException(ioException);
        }
    }

    /**
     * Derives the transfer encoding from the part's content type, puts both values into a new
     * MessageHeader, and asks the part binding's own factory for an encoder configured by that
     * header.
     */
    protected Encoder getEncoder(MIMEContent binding)
    throws TLException
    {
        CharArrayReference contentType = binding.getContentType();
        CharString encoding = MIMEEncodingTranslator.getEncoding(contentType);
        // A fresh header for each call, so headers are never shared between part encoders.
        MessageHeader header = new MessageHeader();

        header.addHeader(MIMEConstants.CONTENT_TYPE_TAG, contentType);
        header.addHeader(MIMEConstants.CONTENT_TRANSFER_ENCODING_TAG, encoding);

        return binding.getEncoderFactory().getEncoder(m_queryRuntime, header, binding);
    }
}
