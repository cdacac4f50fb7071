/*
 * Hands out MultipartMIMEDecoder instances through a shared singleton. Unlike MIMEDecoderFactory,
 * it never reads the Content-Type header and never returns null; each call builds a new decoder.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

public class MultipartMIMEDecoderFactory
implements DecoderFactory
{
	private static final MultipartMIMEDecoderFactory INSTANCE = new MultipartMIMEDecoderFactory();

	public Decoder getDecoder(QueryRuntime queryRuntime,
			MessageHeader header,
			MessageBinding binding)
	{

		return new MultipartMIMEDecoder(queryRuntime,
				header,
				binding);
	}

	public static final MultipartMIMEDecoderFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private MultipartMIMEDecoderFactory()
	{
	}
}
