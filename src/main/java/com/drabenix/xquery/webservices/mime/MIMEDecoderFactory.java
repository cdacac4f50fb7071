/*
 * Creates a MIMEDecoder only when the Content-Type header exists and parses, and passes on just
 * its base type. In every other case it returns null, so callers must check.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class MIMEDecoderFactory
implements DecoderFactory
{
	/**
	 * Stateless singleton; the private constructor makes getInstance the only way to obtain it.
	 */
	private static final MIMEDecoderFactory INSTANCE = new MIMEDecoderFactory();

	public Decoder getDecoder(QueryRuntime queryRuntime,
			MessageHeader header,
			MessageBinding binding)
	{
		MIMEDecoder decoder = null;
		try
		{
			CharArrayReference value = header.getHeader(MIMEConstants.CONTENT_TYPE_TAG);
			if (value != null)
			{
				// JavaMail's ContentType drops parameters, so "text/plain; charset=utf-8" gives
				// the base type "text/plain".
				ContentType contentType = new ContentType(value.toString());
				CharString baseMimeType = new CharString(contentType.getBaseType());
				decoder = new MIMEDecoder(header,binding,baseMimeType);
			}
		}
		catch (ParseException e)
		{
			decoder = null;
		}
		return decoder;
	}

	public static final MIMEDecoderFactory getInstance()
	{
		return INSTANCE;
	}

	private MIMEDecoderFactory()
	{
	}
}
