/*
 * Binding for a named message part; getPartName returns the name it was built with.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

public class MessagePart extends MessageBinding
{
	public MessagePart(QName name)
	{
		super(name);
	}

	public QName getPartName()
	{
		return m_name;
	}
}
