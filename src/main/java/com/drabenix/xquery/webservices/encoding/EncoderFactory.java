package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Base interface for creating a <code>Encoder</code>.
 * 
 * @see com.drabenix.xquery.webservices.encoding.Encoder
 */
public interface EncoderFactory {

	/**
	 * Basic methodology for creating a decoder in subclasses.
	 *
	 * @param queryRuntime The <code>QueryRuntime</code> of the calling
	 * <code>ProjectRuntime</code>.
	 * @param messageHeader Service meta data for the invoked service.
	 * @param messageBinding XML schema information for the format 
	 * of the service.
	 * @return A new instance of a <code>Encoder</code>.
	 */
	public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader messageHeader, MessageBinding messageBinding);

} // EncoderFactory
