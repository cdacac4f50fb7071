package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.List;

/**
 * Caches a single encoder; runtime and binding are used only on the first call.
 */
public class SOAPMimePartEncoderFactory extends AbstractEncoderFactory
{
	final QName m_name;
	final CharArrayReference m_namespace;
	final boolean m_isRPC;
	final List m_input;

	public SOAPMimePartEncoderFactory(QName name, List input, CharArrayReference namespace,
		boolean isRPC)
	{
		m_name = name;
		m_input = input;
		m_namespace = namespace;
		m_isRPC = isRPC;
	}
    /**
     * Return an encoder to process the input parameters of type item+, defined by
     * the operation. The encoder is created once and reused afterwards.
     *
     * @param runtime The QueryRuntime.
     * @param header The message header.
     * @param binding The message binding.
     * @return An encoder for the operation.
     */
    public Encoder getEncoder(QueryRuntime runtime, MessageHeader header, MessageBinding binding)
	{
   	
        // Later calls return the same instance, with the headers worked out from the first
        // binding.
        if(m_encoder == null)
		{
    		NamedSequenceType [] headers = SOAPFactory.NO_HEADERS;
    		
    		if(binding.hasAdditionalParameters()) {
    			// header blocks are bound to additional parameters
    			headers = binding.updateParameters(headers, true);
    		}
    		
    		m_encoder = new SOAPMimePartEncoder(runtime, m_input, headers, m_name, m_namespace,
		       m_isRPC);
        }
        
        return m_encoder;
    }
}
