/*
 * Supplies the form-urlencoded encoder to the encoding framework, creating a new FormURLEncoder
 * every time one is requested.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.AbstractEncoderFactory;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Implementation of {@link EncoderFactory} for
 * <code>formURLEncoded</code> encoder.
 */
public class FormURLEncoderFactory
    extends AbstractEncoderFactory
{

    public Encoder getEncoder(QueryRuntime queryRuntime,
                              MessageHeader messageHeader, MessageBinding messageBinding)
    {
        // A new instance per call gives each encoder its own first-pair flag, which decides
        // whether an '&' comes before the next pair.
        return new FormURLEncoder();
    }
}
