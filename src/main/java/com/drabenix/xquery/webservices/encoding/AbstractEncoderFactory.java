/*
 * Abstract base that encoder factories extend, turning the runtime, message header and binding
 * into an Encoder through getEncoder.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

public abstract class AbstractEncoderFactory implements EncoderFactory {

	protected Encoder m_encoder;

	/**
	 * DIMEEncoderFactory implements this by returning null, so a caller can get no encoder back.
	 */
	public abstract Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader messageHeader,
	                                   MessageBinding messageBinding);

} // AbstractEncoderFactory
