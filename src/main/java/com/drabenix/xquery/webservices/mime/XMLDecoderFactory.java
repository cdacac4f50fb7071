/*
 * Builds a new XMLDecoder for each request, aimed at the first part of the binding's message. When
 * the message is missing or has no parts, the part name stays null.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.wsdl.Message;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.List;

/**
 * <b>XMLDecoderFactory</b>
 */

public class XMLDecoderFactory
implements DecoderFactory
{
    public Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding)
    {
        // The decoder targets the first part of the message, if any
        Message msg = binding.getMessage();
        List parts;
        // Still null when the message is null or has no parts, and XMLDecoder's constructor
        // asserts against null.
        QName partName = null;

        if (msg != null) {
            parts = msg.getParts();
            if (parts.size() > 0)
                partName = ((NamedSequenceType)parts.get(0)).getName();
        }

        return new XMLDecoder(partName);
    }
}
