/*
 * Singleton factory that picks the encoder for a multipart MIME binding by checking the first
 * child part binding. When that child is SOAP content it returns the SOAP-aware encoder, which
 * nests the SOAP envelope and queues attachments; otherwise it returns the plain multipart
 * encoder. A new encoder instance is created on every call.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

/**
 * <b>MultipartMIMEEncoderFactory</b>
 */

public class MultipartMIMEEncoderFactory
implements EncoderFactory
{
    /**
     * Created eagerly; with a private constructor, getInstance is the only way to obtain the
     * factory.
     */
    private static final MultipartMIMEEncoderFactory INSTANCE = new MultipartMIMEEncoderFactory();

    private MultipartMIMEEncoderFactory()
    {
    }

    /**
     * The header is passed through unchanged; the SOAP encoder later adds the message Content-Type
     * to this same header object in begin.
     */
    public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding)
    {
        assert queryRuntime != null: "MultiPartMIMEEncoder(): queryRuntime is null";
        assert header != null: "MultiPartMIMEEncoder(): header is null";
        assert binding != null: "MultiPartMIMEEncoder(): binding is null";

        Encoder encoder = null;

        // If the first part is a SOAP binding, the SOAP multipart encoder
        // is used; otherwise the plain multipart encoder.
        List partBindings = binding.getChildren();
        assert partBindings != null: "MultiPartMIMEEncoder(): children is null";
        // With assertions disabled, an empty list makes get(0) below throw
        // IndexOutOfBoundsException.
        assert partBindings.size() > 0: "MultiPartMIMEEncoder(): children is empty";
        // Only index 0 is checked; a SOAPContent at any later position still leads to the plain
        // encoder.
        if (partBindings.get(0) instanceof SOAPContent)
        {
            encoder = new SOAPMultipartMIMEEncoder(queryRuntime, header, binding);
        } else {
            encoder = new MultipartMIMEEncoder(queryRuntime, header, binding);
        }

        return encoder;
    }

    public static final MultipartMIMEEncoderFactory getInstance()
    {
        return INSTANCE;
    }
}
