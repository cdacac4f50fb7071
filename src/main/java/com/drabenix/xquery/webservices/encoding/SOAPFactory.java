package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.List;

/**
 * Creates the SOAP encoder and decoder for one operation; header parameters are worked out per
 * call from the message binding.
 */
public class SOAPFactory
    implements EncoderFactory, DecoderFactory
{
	/** An option indicating whether the optimized SOAP decoder should be used */
	public static final QName OPTIMIZED_SOAP = XQueryOptions.addBooleanOption(Namespaces.WSDL_URI.toString(), "optimized-soap");
	
    private final boolean m_isRPC;
    private final List<NamedSequenceType> m_input;
    private final NamedSequenceType [] m_output;
    private final QName m_operationQName;
    private CharArrayReference m_namespace;
    
	// no parameters encoded in the header
	static final NamedSequenceType [] NO_HEADERS = new NamedSequenceType[0];
    
    public SOAPFactory(boolean isRPC, QName operationQName, List<NamedSequenceType> input, List<NamedSequenceType> output)
	{
        m_isRPC = isRPC;
        m_operationQName = operationQName;
        m_input = input;
        // Outputs are copied to an array once; later changes to the list are not seen.
        m_output = output.toArray(new NamedSequenceType[output.size()]);
    }
    
	public void setNamespace(CharArrayReference namespace)
	{
		m_namespace = namespace;
	}
	
    /**
     * Return an encoder to process the input parameters
     * @param runtime The QueryRuntime.
     * @param header The message header.
     * @param binding The message binding.
     * @return an encoder for the operation
     */
    public Encoder getEncoder(QueryRuntime runtime, MessageHeader header, MessageBinding binding) {
    	// Starts with no headers; the binding may add parameters that are encoded as header
    	// blocks.
    	NamedSequenceType [] headers = NO_HEADERS;
    	
		if(binding.hasAdditionalParameters()) {
			// header blocks are bound to additional parameters
			headers = binding.updateParameters(headers, true);
		}
		
        return new SOAPEncoder(runtime, m_input, headers, m_operationQName, m_namespace, m_isRPC);
    }

	/**
	 * Return an appropriate decoder depending on the query context parameters.
	 */
	public Decoder getDecoder(QueryRuntime runtime, MessageHeader header, MessageBinding binding) {
    	NamedSequenceType [] headers = NO_HEADERS;

		if(binding.hasAdditionalParameters()) {
			// header blocks are bound to additional parameters
			headers = binding.updateParameters(headers, false);
		}

		AbstractDecoder decoder = null;
		try {
			// The optimized decoder is the default; if this option is off, or creating that
			// decoder throws TLException, the plain SOAPDecoder is used.
			if (XQueryOptions.getBooleanOption(runtime, OPTIMIZED_SOAP, true)) {
				decoder = new com.drabenix.xquery.webservices.encoding.soap.SOAPDecoder(runtime, m_isRPC, headers, m_output);
			}
		}
		catch (TLException e) {
			// ignored, the default decoder is used instead
		}
		
		if (decoder == null) {
			decoder = new SOAPDecoder(runtime, m_output, headers, m_isRPC);
		}

		return decoder;
	}
}
