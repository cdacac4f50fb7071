package com.drabenix.xquery.webservices.http;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

/**
 * HTTP <code>GET</code> input message binding.
 */
public class HTTPGetMethod
    extends MessageBinding
{

    /**
     * Uniquely identifies <code>HTTPGetMethod</code>.
     * Part of WSDL <code>urlEncoded</code> element specification.
     */
    public static final QName URL_ENCODED_QNAME =
        new QName(Namespaces.WSDL_HTTP_URI, new CharString("urlEncoded"));

    /**
     * Uniquely identifies <code>HTTPGetMethod</code>.
     * Part of WSDL <code>urlReplacement</code> element specification.
     */
    public static final QName URL_REPLACEMENT_QNAME =
        new QName(Namespaces.WSDL_HTTP_URI, new CharString("urlReplacement"));


    /**
     * The name is expected to be URL_ENCODED_QNAME or URL_REPLACEMENT_QNAME; HTTPBinding picks the
     * GET mode by comparing against them.
     */
    public HTTPGetMethod(QName qname)
    {
        super(qname);
    }
}
