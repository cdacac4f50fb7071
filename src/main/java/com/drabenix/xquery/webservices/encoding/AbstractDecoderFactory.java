/*
 * Abstract base that decoder factories extend, turning the runtime, message header and binding
 * into a Decoder through getDecoder.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

public abstract class AbstractDecoderFactory implements DecoderFactory {

	protected Decoder m_decoder;

	/**
	 * DIMEDecoderFactory returns null here, while MultiPartSOAPDecoderFactory builds a new
	 * MultiPartSOAPDecoder on each call.
	 */
	public abstract Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader messageHeader,
	                                   MessageBinding messageBinding);

} // AbstractDecoderFactory
