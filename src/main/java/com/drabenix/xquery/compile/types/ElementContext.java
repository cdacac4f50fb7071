/*
 * Resolves one named element step of a schema context path. The element name is resolved once
 * against the static context and cached, then looked up as an element under the given prefix
 * component of the validation document. writeLexicalForm prints the step as a slash followed by
 * the name as written.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;

import java.io.IOException;
import java.io.Writer;

public class ElementContext extends SchemaContext
{
	
	
	private final XSQName m_elementName;
	private QName m_resolvedName;
	
	
	public ElementContext(XSQName elementName)
	{
		m_elementName = elementName;
	}

	
	@Override
	public final SchemaComponent resolve(StaticContext staticContext, ValidationDocument validationDoc, SchemaComponent prefix)
			throws TLException
	{
		if (m_resolvedName == null)
		{
			m_resolvedName = staticContext.resolve(m_elementName, true);
		}
		// A name that fails to resolve yields null without consulting the validation document.
		// Because m_resolvedName then stays null, the lookup is tried again on the next call.
		return (m_resolvedName != null ? validationDoc.getElement(m_resolvedName, prefix) : null);
	}
	
	
	@Override
	public final void writeLexicalForm(Writer writer) throws IOException
	{
		writer.write('/');
		writer.write(m_elementName.getArray(), m_elementName.getOffset(), m_elementName.getLength());
	}
	
}
