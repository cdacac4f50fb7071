package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.wsdl.Binding;
import com.drabenix.xquery.webservices.wsdl.BindingExtension;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.Operation;

/**
 * HTTP <code>&lt;binding&gt;</code> for WSDL 1.1.
 */
public class HTTPBinding
    implements BindingExtension
{

    /** <code>HTTP GET<code> binding singleton. */
    private static final HTTPBinding HTTP_GET = new HTTPBinding();
    /** <code>HTTP POST<code> binding singleton. */
    private static final HTTPBinding HTTP_POST = new HTTPBinding();

    /** String constant for <code>GET</code>. */
    private static final String GET = "GET";
    /** String constant for <code>POST</code>. */
    private static final String POST = "POST";

    /** Constructor made private since this class defines singletons. */
    private HTTPBinding()
    {
    }

    /**
     * Returns a reference to the singleton of <code>HTTPBinding</code>
     * corresponding to the supplied HTTP <code>verb</code>.
     *
     * @param verb  an HTTP verb
     * @return a <code>HTTPBinding</code> reference corresponding to the supplied
     *      <code>verb</code>, or <code>null</code> if there does not exist a
     *      binding for the given <code>verb</code>
     */
    public static HTTPBinding getHTTPBinding(String verb)
    {
        // verb must be non-null. Matching ignores case, so "get" and "Get" both give HTTP_GET, and
        // any other verb gives null.
        HTTPBinding httpBinding = null;
        if (verb.equalsIgnoreCase(GET)) {
            httpBinding = HTTP_GET;
        } else if (verb.equalsIgnoreCase(POST)) {
            httpBinding = HTTP_POST;
        }
        return httpBinding;
    }

    /**
     * Always accepts; this binding makes no check of the address, binding or operation.
     */
    public boolean isCompatible(QueryRuntime queryRuntime, CharArrayReference serviceAddress,
                                Binding binding, Operation operation)
    {
        // binding is okay as long as all other useful unspecified protocol registries
        // have not been defined [i.e. SOAPBinding is not an option]

        return true;
    }

    public WebService compile(QueryRuntime queryRuntime, CharArrayReference serviceAddress,
                              Binding binding, Operation operation)
        throws TLException
    {
        int serviceVerb = determineServiceVerb(queryRuntime, binding, operation);
        // Stays null unless the operation carries an HTTPOperation extension.
        CharArrayReference relativeLocation = null;
        Object operationExtension = operation.getExtension();
        if (operationExtension instanceof HTTPOperation) {
            relativeLocation = ((HTTPOperation) operationExtension).getURI();
        }

        return new HttpWebService(serviceAddress, relativeLocation, serviceVerb,
                                  operation.getInput(), operation.getOutput());
    }

    /**
     * Attempt to determine the HTTP verb that was supplied. If it is not
     * possible to determine the HTTP verb a warning is logged and
     * <code>-1</code> is returned.
     *
     * @param queryRuntime runtime context
     * @param binding
     * @param operation
     * @return an int representing the verb
     */
    private final int determineServiceVerb(QueryRuntime queryRuntime, Binding binding,
                                           Operation operation)
        throws TLException
    {
        // Codes: 0 for GET with urlEncoded, 1 for GET with urlReplacement, 2 for POST. It stays
        // -1, after logging, when the binding or the input message name matches none of these.
        int serviceVerb = -1;
        BindingExtension bindingExtension = binding.getBindingExtension();

        // The two singletons have identical state, so only reference identity tells GET from POST.
        // Bindings must come from getHTTPBinding for this to match.
        if (bindingExtension == HTTP_GET) {
            MessageBinding messageBinding = operation.getInput();
            // determine verb type
            if (HTTPGetMethod.URL_ENCODED_QNAME.equals(messageBinding.getName())) {
                serviceVerb = 0;
            } else if (HTTPGetMethod.URL_REPLACEMENT_QNAME.equals(messageBinding.getName())) {
                serviceVerb = 1;
            } else {
                queryRuntime.log(2,
                                 new TLException(new RuntimeException("write exception :)")));
                // @todo: WSDLExcept0ion.errConversionNoBinding()
            }
        } else if (bindingExtension == HTTP_POST) {
            serviceVerb = 2;
        } else {
            queryRuntime.log(2,
                             new TLException(new RuntimeException("write exception :)")));
            // @todo: WSDLExcept0ion.errConversionNoBinding()
        }
        return serviceVerb;
    }

}
