package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Base interface for creating a <code>Decoder</code>.
 * 
 * @see com.drabenix.xquery.webservices.encoding.Decoder
 */
public interface DecoderFactory {

	/**
	 * Basic methodology for creating a decoder in subclasses.
	 * 
	 * @param queryRuntime The <code>QueryRuntime</code> of the calling
	 * <code>ProjectRuntime</code>.
	 * @param messageHeader Service meta data for the invoked service.
	 * @param messageBinding XML schema information for the format 
	 * of the service.
	 * @return A new instance of a <code>Decoder</code>.
	 */
	public Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader messageHeader,
	                          MessageBinding messageBinding);

} // DecoderFactory
