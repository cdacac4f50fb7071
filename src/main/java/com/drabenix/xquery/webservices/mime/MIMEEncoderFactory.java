/*
 * Hands out MIMEEncoder instances through a shared singleton; each getEncoder call builds a new
 * encoder from its arguments, so no two calls share one.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

public class MIMEEncoderFactory
implements EncoderFactory
{
	private static final MIMEEncoderFactory INSTANCE = new MIMEEncoderFactory();

	public Encoder getEncoder(QueryRuntime queryRuntime,
				  MessageHeader header,
				  MessageBinding binding)
	{
		return new MIMEEncoder(queryRuntime,
				header,
				binding);
	}

	public static final MIMEEncoderFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private MIMEEncoderFactory()
	{
	}
}
