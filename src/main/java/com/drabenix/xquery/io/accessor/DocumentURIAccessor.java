/*
 * Captures the document URI passed to storeDocument into an XSString supplied through bind, which
 * empties that string first. bind must come before storeDocument, and a null URI leaves the bound
 * string empty.
 */
package com.drabenix.xquery.io.accessor;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;

public class DocumentURIAccessor extends AbstractOutputSequence
{
	
	private XSString m_documentURI;
	
	public final void storeDocument(CharArrayReference documentURI, PropertyAccessor properties)
	{
		if (documentURI != null)
		{
			m_documentURI.attach(documentURI);
		}
	}

	public final void bind(XSString documentURI)
	{
		m_documentURI = documentURI;
		m_documentURI.makeEmpty();
	}

}
