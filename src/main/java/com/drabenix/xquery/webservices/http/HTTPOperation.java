package com.drabenix.xquery.webservices.http;

import com.drabenix.util.CharArrayReference;

/**
 * HTTP <code>&lt;operation&gt;</code> extension for WSDL 1.1.
 */
public class HTTPOperation
{

    /**
     * WSDL <code>operation</code> extension indicates the URI of an
     * operation relative to the service's address.
     */
    private CharArrayReference m_uri;

    public HTTPOperation(CharArrayReference uri)
    {
        // The non-null rule is only checked when assertions are enabled.
        assert (uri != null) : "HTTPOperation::HTTPOperation(): uri is null";
        m_uri = uri;
    }

    /**
     * Returns the <code>operation</code> extension's URI relative to
     * the service's address (element <code>address</code>).
     *
     * @return a URI reference
     */
    public CharArrayReference getURI()
    {
        // Appended to the service address when the request URL is built.
        return m_uri;
    }
}
