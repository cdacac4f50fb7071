/*
 * Binds a MIME part to the content type that MIMEEncoder reads when it picks its transfer
 * encoding.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

public class MIMEContent extends MessageBinding
{
	protected CharArrayReference m_contentType;

	public MIMEContent(QName name)
	{
		// Defaults the content type to MIMEConstants.DEFAULT_MIME_TYPE, text/plain.
		this(name,
				MIMEConstants.DEFAULT_MIME_TYPE);
	}

	public MIMEContent(QName name,
			CharArrayReference contentType)
	{
		super(name);
		m_contentType = contentType;
	}

	public final CharArrayReference getContentType()
	{
		return m_contentType;
	}

	public final void setContentType(CharArrayReference contentType)
	{
		m_contentType = contentType;
	}
}
