package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Base class for creating a <code>DIMEEncoder</code>.  It is implemented
 * to return <code>null</code>.
 * 
 * @see com.drabenix.xquery.webservices.encoding.DIMEEncoder
 * @see EncoderFactory
 */
public class DIMEEncoderFactory extends AbstractEncoderFactory {

	/**
	 * Basic methodology for creating a decoder in subclasses.  It is implemented
	 * to return <code>null</code>.
	 *
	 * @param queryRuntime The <code>QueryRuntime</code> of the calling
	 * <code>ProjectRuntime</code>.
	 * @param messageHeader Service meta data for the invoked service.
	 * @param messageBinding XML schema information for the format 
	 * of the service.
	 * @return A new instance of a <code>Encoder</code>.
	 */
	public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader messageHeader,
	                          MessageBinding messageBinding) {
		// Callers must handle a null encoder from this factory.
		return null;
	} // getEncoder(QueryRuntime, MessageHeader, MessageBinding)

} // DIMEEncoderFactory
