/*
 * Binding for a multipart MIME message that keeps its part bindings in the order they were added.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

import java.util.ArrayList;
import java.util.List;

public class MIMEMultipart extends MessageBinding
{
	private List m_parts = new ArrayList();

	public MIMEMultipart()
	{
		this(null);
	}

	public MIMEMultipart(QName name)
	{
		super(name);
	}
	
	/**
	 * Returns the list itself, so changes made through it affect this binding.
	 */
	public List getChildren()
	{
		return m_parts;
	}
	
	public final void add(MessageBinding part)
	{
		// Null parts are ignored.
		if (part != null)
		{
			m_parts.add(part);
		}
	}
}
