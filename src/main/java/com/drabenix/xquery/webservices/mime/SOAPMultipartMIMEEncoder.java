/*
 * Writes a multipart/related message whose first part is a SOAP envelope and whose other parts are
 * attachments referenced by content IDs. The constructor gives each part name, including a fixed
 * name for the SOAP part, a generated content ID. begin gives that ID map to the nested SOAP
 * encoder and adds a Content-Type with the start parameter to the message header. Each encode call
 * hands the value to the SOAP encoder and, when the part has its own encoder, queues a command for
 * it. end writes the SOAP part first, then the queued parts in call order, then the end marker, so
 * calls must go begin, encode, end.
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
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.SOAPMimePartEncoder;
import com.drabenix.xquery.webservices.encoding.URLEncodingBuffer;
import com.drabenix.xquery.webservices.mime.io.MIMEIOUtils;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * <b>SOAPMultipartMIMEEncoder</b>
 */

public class SOAPMultipartMIMEEncoder
extends MultipartMIMEEncoder
{
    /**
     * Receives every encoded value, including those that also get their own MIME part.
     */
    protected final SOAPMimePartEncoder m_soapEncoder;
    protected final SOAPContent m_soapBinding;
    /**
     * Used both as the start parameter in the message Content-Type and as the SOAP part's
     * Content-ID in end.
     */
    protected CharArrayReference m_soapContentId;
    /**
     * Part name to content ID, filled once by the constructor and passed to the SOAP encoder in
     * begin.
     */
    protected final HashMap m_contentIdMap = new HashMap();
    /**
     * Commands in the order encode was called; they run only in end.
     */
    protected final List m_commandList = new ArrayList();

    /**
     * Key for the SOAP part's binding, with no namespace, so it does not depend on that binding's
     * own name.
     */
    protected static final QName SOAP_PART_NAME = new QName(null, new CharString("soap"));

    protected static CharArrayReference generateContentId(QName name)
    {
        // The content id is the URL encoded Clark form of the name followed by a domain
        CharArrayReference unicodeName = name.getClarkForm();
        // The name and the domain suffix both pass through the same encoding buffer.
        URLEncodingBuffer buffer = new URLEncodingBuffer();
        buffer.append(unicodeName); buffer.append("@parts.example");

        return new CharString(buffer.toString());
    }

    /**
     * The implicit super call runs the empty base constructor, so the base fields are set here and
     * the two shared base commands stay null.
     */
    public SOAPMultipartMIMEEncoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding)
    {
        assert queryRuntime != null: "SOAPMultiPartMIMEEncoder(): queryRuntime is null";
        assert header != null: "SOAPMultiPartMIMEEncoder(): header is null";
        assert binding != null: "SOAPMultiPartMIMEEncoder(): binding is null";

        m_queryRuntime = queryRuntime;

        m_header = header;
        m_binding = (MIMEMultipart)binding;

        m_partBindings = binding.getChildren();
        assert m_partBindings.size() > 0: "SOAPMultiPartMIMEEncoder(): parts bindings are empty";
        // The factory selects this class only when index 0 is a SOAPContent, which keeps this cast
        // valid on that path.
        m_soapBinding = (SOAPContent)m_partBindings.get(0);
        // The nested SOAP encoder is requested with a null header.
        m_soapEncoder = (SOAPMimePartEncoder)m_soapBinding.getEncoderFactory().
            getEncoder(m_queryRuntime, null, m_soapBinding);

        m_partBindings = binding.getChildren();
        m_nameToBindingMap = new HashMap<>(m_partBindings.size());
        ListIterator bindingIterator = m_partBindings.listIterator();

        /*
         * The SOAP part is always first.  It is registered under
         * SOAP_PART_NAME, and its content id is kept so it can be referenced
         * as the start part of the multipart MIME content.  The remaining
         * parts are registered under their own names with generated
         * content ids.
         */
        bindingIterator.next();
        // The SOAP binding is stored under the fixed key instead of its own name.
        m_nameToBindingMap.put(SOAP_PART_NAME, m_soapBinding);
        m_soapContentId = generateContentId(SOAP_PART_NAME);
        m_contentIdMap.put(SOAP_PART_NAME, m_soapContentId);

        while(bindingIterator.hasNext())
        {
            MIMEContent content = (MIMEContent)bindingIterator.next();

            QName name = content.getName();
            // A later part with the same name, including one equal to SOAP_PART_NAME, replaces the
            // earlier entry in both maps.
            m_nameToBindingMap.put(name, content);

            CharArrayReference contentId = generateContentId(name);
            m_contentIdMap.put(name, contentId);
        }
    }

    /**
     * Invoked once for each implementation of an Encoder interface.
     * See interface for complete specification.
     * Begins the nested SOAP content.
     */
    @Override
    public void begin(OutputStream outputStream)
    throws TLException
    {
        /*
         * The SOAP encoder receives the content id map before it begins.
         */
        m_soapEncoder.setAttachmentMap(m_contentIdMap);
        // The map must be set before begin so the SOAP encoder already has every attachment ID
        // when it starts.
        m_soapEncoder.begin(outputStream);

        /*
         * The content ID of the SOAP part is the value of the start parameter
         * in the multipart MIME content type of the message.
         */
        String value =
            "Multipart/Related; boundary=" +
            MIMEConstants.PART_BOUNDARY_STRING +
            "; type=\"text/xml\"; " +
            "start=\"<" +
            m_soapContentId +
            ">\"";

        // This header is the message-level header given at construction, not a part header; the
        // start value wraps the SOAP content ID in angle brackets.
        m_header.addHeader(MIMEConstants.CONTENT_TYPE_TAG, new CharString(value));
    }

    @Override
    public void encode(QName name, InputSequence inputSequence, OutputStream outputStream)
    throws TLException
    {
        assert name != null: "SOAPMultiPartMIMEEncoder::encode(): name is null";
        assert inputSequence != null: "SOAPMultiPartMIMEEncoder::encode(): inputSequence is null";
        assert outputStream != null: "SOAPMultiPartMIMEEncoder::encode(): outputStream is null";

        try
        {
            MIMEContent binding = (MIMEContent)m_nameToBindingMap.get(name);
            assert binding != null: "SOAPMultiPartMIMEEncoder::encode(): binding is null";

            // The binding is not null here, so this always goes through the base getEncoder and a
            // new part encoder.
            Encoder encoder = getEncoder(binding);
            // The value always reaches the SOAP encoder, whether or not it also becomes a separate
            // part.
            m_soapEncoder.encode(name, inputSequence, outputStream);
            if (encoder != m_soapEncoder)
            {
                CharArrayReference contentType = binding.getContentType();
                CharArrayReference contentId = (CharArrayReference)m_contentIdMap.get(name);
                InputSequenceCommand command = new InputSequenceCommand(name, contentType, contentId, encoder, binding, inputSequence);
                // Queued because attachment parts must follow the SOAP part, which is written only
                // in end.
                m_commandList.add(command); // delay execute
            }
        } catch (WSDLRuntimeException runtimeException) {
            throw runtimeException.getOriginator();
        }
    }

    /**
     * Invoked once for each implementation of an Encoder interface.
     * See interface for complete specification.
     * The value is encoded into the SOAP part; its own MIME part is queued
     * and written at end.
     */
    @Override
    public void encode(QName name, TypedValue value, OutputStream outputStream)
    throws TLException
    {
        assert name != null: "SOAPMultiPartMIMEEncoder::encode(): name is null";
        assert value != null: "SOAPMultiPartMIMEEncoder::encode(): typedValue is null";
        assert outputStream != null: "SOAPMultiPartMIMEEncoder::encode(): outputStream is null";

        try
        {
            MIMEContent binding = (MIMEContent)m_nameToBindingMap.get(name);
            assert binding != null: "SOAPMultiPartMIMEEncoder::encode(): binding is null";

            Encoder encoder = getEncoder(binding);
            // Same flow as the InputSequence overload: the value reaches the SOAP encoder first,
            // then an attachment command may be queued.
            m_soapEncoder.encode(name, value, outputStream);
            if (encoder != m_soapEncoder)
            {
                CharArrayReference contentType = binding.getContentType();
                CharArrayReference contentId = (CharArrayReference)m_contentIdMap.get(name);
                TypedValueCommand command = new TypedValueCommand(name, contentType, contentId, encoder, binding, value);
                m_commandList.add(command); // delay execute
            }
        } catch (WSDLRuntimeException runtimeException) {
            throw runtimeException.getOriginator();
        }
    }

    @Override
    public void end(OutputStream outputStream)
    throws TLException
    {
        try
        {
            // One writer is reused for the SOAP part and the final marker.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);

            // The SOAP part always has content type text/xml and the ID named in the start
            // parameter.
            MIMEIOUtils.writePartStart(MIMEConstants.TEXT_XML, m_soapContentId, writer);
            writer.flush();
            // The SOAP encoder's end runs between the flushed part header and the part terminator,
            // so its output forms the SOAP part body.
            m_soapEncoder.end(outputStream);
            MIMEIOUtils.writeLineBreak(writer); MIMEIOUtils.writeLineBreak(writer);
            writer.flush();
            outputStream.flush();

            // Each queued command writes its own header and terminator; IOExceptions inside a
            // command are swallowed by execute, while those raised here are wrapped.
            ListIterator mimeParts = m_commandList.listIterator();
            while (mimeParts.hasNext())
            {
                AbstractEncodeCommand command = (AbstractEncodeCommand)mimeParts.next();
                command.execute(outputStream);
            }

            MIMEIOUtils.writeMultipartEOM(writer);
        } catch (IOException ioException) {
            throw new TLException(ioException);
        }
    }

    @Override
    protected Encoder getEncoder(MIMEContent binding)
    throws TLException
    {
        Encoder encoder;

        // A null binding returns the SOAP encoder itself, so with assertions disabled an unknown
        // name in encode queues no MIME part.
        if (binding != null)
            encoder = super.getEncoder(binding);
        else
            encoder = m_soapEncoder;

        return encoder;
    }
}
